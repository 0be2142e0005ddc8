// Stand-in for the platform's label metadata.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    public LabelAp() {
        super("label");
    }
}
