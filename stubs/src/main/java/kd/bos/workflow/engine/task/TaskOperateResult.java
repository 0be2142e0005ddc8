// Stand-in for the platform's marker of a task operation's result.
package kd.bos.workflow.engine.task;

public interface TaskOperateResult {
}
