// Stand-in for the workflow engine's event types: the entity events the job store raises.
package kd.bos.workflow.engine.delegate.event;

public enum ActivitiEventType {

    ENTITY_CREATED, ENTITY_UPDATED;

    public String getCode() {
        return name();
    }
}
