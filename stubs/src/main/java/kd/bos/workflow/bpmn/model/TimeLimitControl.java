// Stand-in for the workflow model's time-limit setting (only held).
package kd.bos.workflow.bpmn.model;

public class TimeLimitControl {

    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
