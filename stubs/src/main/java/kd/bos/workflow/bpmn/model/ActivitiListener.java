// Stand-in for the workflow model's listener setting: the event, the implementation and when it runs.
package kd.bos.workflow.bpmn.model;

public class ActivitiListener {

    private String event;
    private String implementation;
    private String implementationType;
    private String operation;
    private String invocationType;
    private Boolean userDefinied;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getImplementation() {
        return implementation;
    }

    public void setImplementation(String implementation) {
        this.implementation = implementation;
    }

    public String getImplementationType() {
        return implementationType;
    }

    public void setImplementationType(String implementationType) {
        this.implementationType = implementationType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getInvocationType() {
        return invocationType;
    }

    public void setInvocationType(String invocationType) {
        this.invocationType = invocationType;
    }

    public void setUserDefinied(Boolean userDefinied) {
        this.userDefinied = userDefinied;
    }

    @Override
    public String toString() {
        return event + "/" + operation + "/" + invocationType + ":" + implementation;
    }
}
