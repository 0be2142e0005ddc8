// Stand-in for the platform's vector (icon) metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class VectorAp extends ControlAp {

    public VectorAp() {
        super("vector");
    }

    public void setfontClass(String fontClass) {
        meta.put("fontClass", fontClass);
    }
}
