/*
 * Suspends or activates tasks through the batch flow inherited from DeleteTaskCmd. init stores
 * SUSPEND or ACTIVATE as taskOperation, depending on the parameter. run verifies all tasks and
 * then passes each one to handleTasks. handleTasks rejects a task that is already in the target
 * state, and otherwise sets suspensionstate, saves it, dispatches listeners and logs the
 * operation. The listener hooks pass taskOperation, so listeners see which direction was taken.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.DeleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.SuspendOperationParam;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;

/**
 * 挂起/激活公共待办命令：参数的 suspend 决定方向；挂起的任务不能处理，激活后恢复。
 */
public class SuspendActiveBizTaskCmd extends DeleteTaskCmd implements ITaskOperationPlugin {

    /**
     * The parameter is kept so that handleTasks can read isSuspend for each task.
     */
    private SuspendOperationParam param;

    private void init(SuspendOperationParam param) {
        this.param = param;
        this.taskIds = param.getTaskIds();
        this.userId = param.getOperaterId();
        // Example: isSuspend true stores the SUSPEND value, and false stores the ACTIVATE value.
        this.taskOperation = (param.isSuspend() ? TaskOperation.SUSPEND : TaskOperation.ACTIVATE).getValue();
    }

    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        if (!(taskOperationInfo instanceof SuspendOperationParam)) {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        init((SuspendOperationParam) taskOperationInfo);
        run(Context.getCommandContext());
        return batchOperateResult;
    }

    private void run(CommandContext commandContext) {
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        // If verification fails, the method throws before any task's state is changed.
        if (!resultInfo.isSuccess()) {
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                taskOperation, WfUtils.listToString(taskIds, ","), resultInfo.getDescription());
        }
        handleTaskEntities(commandContext);
    }

    @Override
    protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
        TaskEntity taskEntity = (TaskEntity) taskInfo;
        // The target state text, "suspended" or "active", is also the value written to the task.
        String state = param.isSuspend() ? "suspended" : "active";
        // Comparing from the literal means a null stored state never matches, so such a task is
        // changed rather than rejected.
        if (state.equals(taskEntity.get("suspensionstate"))) {
            // A task already in the target state fails on its own; its listeners do not run and it
            // is not saved.
            return new ResultInfo(false, String.format(ResManager.loadKDString("任务[%s]已是%s状态。",
                "SuspendActiveBizTaskCmd_0", "bos-wf-task"), taskEntity.getId(), state));
        }
        executeBeforeHandleTaskListeners(taskEntity, variables);
        taskEntity.set("suspensionstate", state);
        // The update names only suspensionstate as the changed field.
        commandContext.getTaskEntityManager().update(taskEntity, "suspensionstate");
        dispatchTaskListener(taskEntity);
        addOperationLog(commandContext, taskEntity);
        return new ResultInfo(true);
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // Unlike the other commands here, the listeners get the operation chosen in init, not one
        // fixed value.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity, taskOperation, variables);
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity, taskOperation, variables);
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity, taskOperation, variables);
    }
}
