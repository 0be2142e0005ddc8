// Stand-in for the platform's button metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp {

    public ButtonAp() {
        super("button");
    }
}
