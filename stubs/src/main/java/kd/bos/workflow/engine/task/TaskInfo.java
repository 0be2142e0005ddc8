// Stand-in for the platform's read view of a task.
package kd.bos.workflow.engine.task;

public interface TaskInfo extends TaskOperateResult {

    Long getId();

    String getTaskDefinitionKey();
}
