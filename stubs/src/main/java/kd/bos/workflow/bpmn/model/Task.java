// Stand-in for the workflow model's task node: a flow element with a number.
package kd.bos.workflow.bpmn.model;

public class Task extends FlowElement {

    protected String number;

    public void setValues(Task other) {
        super.setValues(other);
        this.number = other.number;
    }
}
