// Stand-in for the platform's marker of a task operation's input.
package kd.bos.workflow.engine.task.operation;

public interface TaskOperationInfo {
}
