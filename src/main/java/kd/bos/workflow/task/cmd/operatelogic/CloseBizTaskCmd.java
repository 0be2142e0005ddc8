/*
 * Closes tasks through the batch flow inherited from DeleteBizTaskCmd, reusing its
 * DeleteOperationParam field but recording the CLOSE operation. closeBizTask verifies every task
 * first, then handles each one, and finally calls triggerEvent once for the batch. Each task is
 * moved to history with handlestate "closed", the operator as assignee and a fixed delete reason.
 * The listener hooks are overridden so that listeners receive CLOSE rather than the delete
 * operation.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;

/**
 * 关闭公共待办命令：待办不经决策结束，转入已办并记录关闭原因，清除其待办消息。
 */
public class CloseBizTaskCmd extends DeleteBizTaskCmd {

    /**
     * Sets the inherited fields that verifyTaskEntity and handleTaskEntities read; it must run
     * before either of them.
     */
    private void init(DeleteOperationParam deleteOperationParam) {
        this.deleteOperationParam = deleteOperationParam;
        this.taskIds = deleteOperationParam.getTaskIds();
        this.userId = deleteOperationParam.getOperaterId();
        this.taskOperation = TaskOperation.CLOSE.getValue();
    }

    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        // Only a DeleteOperationParam is accepted; any other type throws parseTaskModelError.
        if (!(taskOperationInfo instanceof DeleteOperationParam)) {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        init((DeleteOperationParam) taskOperationInfo);
        closeBizTask(Context.getCommandContext());
        return batchOperateResult;
    }

    private void closeBizTask(CommandContext commandContext) {
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        // If any task fails verification, the method throws before any task is moved or any event
        // is triggered.
        if (!resultInfo.isSuccess()) {
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                taskOperation, WfUtils.listToString(taskIds, ","), resultInfo.getDescription());
        }
        handleTaskEntities(commandContext);
        // triggerEvent runs once, after every task in the batch has been handled.
        triggerEvent(commandContext);
    }

    @Override
    protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
        TaskEntity taskEntity = (TaskEntity) taskInfo;
        // Before-listeners run while the task is still live, ahead of moveToHistory.
        executeBeforeHandleTaskListeners(taskEntity, variables);
        // These values are applied to the history record: the state "closed", the operator as
        // assignee, and a fixed reason that marks the close as coming from the task-model API.
        Map<String, Object> endValues = new HashMap<>();
        endValues.put("handlestate", "closed");
        endValues.put("assigneeid", userId);
        endValues.put("deletereason", "closeTaskApi[taskmodel]");
        commandContext.getProcessEngineConfiguration().getTaskHelper().moveToHistory(taskEntity, endValues);
        // Listener dispatch and the operation log follow the move, so they see the closed task.
        dispatchTaskListener(taskEntity);
        addOperationLog(commandContext, taskEntity);
        return new ResultInfo(true);
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // Every listener hook passes the CLOSE value instead of the operation of the parent class.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
            TaskOperation.CLOSE.getValue(), variables);
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity,
            TaskOperation.CLOSE.getValue(), variables);
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
            TaskOperation.CLOSE.getValue(), variables);
    }
}
