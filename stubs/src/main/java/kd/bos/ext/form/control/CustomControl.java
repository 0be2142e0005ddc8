// Stand-in for the platform's custom (front-end) control: each setData push of a request shows in
// the view's "controlData" records.
package kd.bos.ext.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {

    public void setData(Object data) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("key", getKey());
        entry.put("data", data);
        ((FormView) getView()).record("controlData", entry);
    }
}
