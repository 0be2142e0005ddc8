/*
 * Contract for the main-logic plugin of a task operation. Neither execute method has a real
 * default: the one-argument form throws parseTaskModelError, and the two-argument form ignores
 * agentTask and forwards to the one-argument form. An implementor must therefore override at least
 * one of them.
 */
package kd.bos.workflow.task.cmd;

import kd.bos.exception.KDException;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.utils.TaskModelUtils;

/**
 * 任务操作主逻辑插件：TaskOperationCmd 按参数个数调用其中一个方法。
 */
public interface ITaskOperationPlugin {

    default TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        throw new KDException(TaskErrorCode.parseTaskModelError());
    }

    default TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo, AgentTask agentTask) {
        return executeTaskOperation(taskOperationInfo);
    }

    /** 是否外部系统任务（TaskModelUtils.isOuterSystemTask）。 */
    default boolean isOuterSystemTask(String category) {
        return TaskModelUtils.isOuterSystemTask(category);
    }
}
