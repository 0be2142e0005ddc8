// Stand-in for the platform's label: its text shows as the control's "text" state.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {

    public void setText(String text) {
        ((FormView) getView()).controlState(getKey()).put("text", text);
    }
}
