// Stand-in for the workflow model's flow element: an id and a name.
package kd.bos.workflow.bpmn.model;

public class FlowElement {

    protected String id;
    protected String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setValues(FlowElement other) {
        this.id = other.id;
        this.name = other.name;
    }

    @Override
    public FlowElement clone() {
        FlowElement clone = new FlowElement();
        clone.setValues(this);
        return clone;
    }
}
