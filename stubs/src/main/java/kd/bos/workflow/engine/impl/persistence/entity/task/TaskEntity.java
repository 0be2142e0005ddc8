// Stand-in for the workflow engine's to-do task entity (a row of wf_task).
package kd.bos.workflow.engine.impl.persistence.entity.task;

import kd.bos.workflow.engine.task.TaskInfo;

public class TaskEntity implements TaskInfo {

    private Long id;
    private String taskDefinitionKey;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getTaskDefinitionKey() {
        return taskDefinitionKey;
    }

    public void setTaskDefinitionKey(String taskDefinitionKey) {
        this.taskDefinitionKey = taskDefinitionKey;
    }
}
