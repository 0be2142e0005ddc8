// Stand-in for the workflow engine's base of task-model commands: the listener hooks that the
// module's commands supply (no-ops here).
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public abstract class HandleTask {

    protected static Log logger = LogFactory.getLog(HandleTask.class);

    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }

    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }

    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
    }
}
