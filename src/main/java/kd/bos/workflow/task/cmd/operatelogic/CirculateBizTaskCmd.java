/*
 * Main-logic plugin for circulating tasks, built on the batch flow inherited from DeleteTaskCmd.
 * executeTaskOperation checks the parameter type and copies the task ids, operator and operation
 * into the inherited fields. run then verifies the tasks and hands each one to handleTasks. For
 * each task, handleTasks checks the model flag and the receivers, runs the before-listeners, adds
 * circulation links, writes one handle log per receiver, dispatches listeners and writes the
 * operation log. Results collect in the inherited batchOperateResult.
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
import kd.bos.workflow.engine.task.operation.CirculateOperationParam;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;

/**
 * 传阅公共待办命令：接收人获得任务的阅读权（参与类型 circulation），任务本身不变；任务模型须允许传阅。
 */
public class CirculateBizTaskCmd extends DeleteTaskCmd implements ITaskOperationPlugin {

    /**
     * The parameter is kept because handleTasks reads the receivers and the opinion from it for
     * every task.
     */
    private CirculateOperationParam param;

    /**
     * init must run before verifyTaskEntity and handleTaskEntities, because those inherited
     * methods read taskIds, userId and taskOperation.
     */
    private void init(CirculateOperationParam param) {
        this.param = param;
        this.taskIds = param.getTaskIds();
        this.userId = param.getOperaterId();
        this.taskOperation = TaskOperation.CIRCULATE.getValue();
    }

    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        // Any other parameter type is rejected with parseTaskModelError before any state is set.
        if (!(taskOperationInfo instanceof CirculateOperationParam)) {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        init((CirculateOperationParam) taskOperationInfo);
        run(Context.getCommandContext());
        return batchOperateResult;
    }

    private void run(CommandContext commandContext) {
        ResultInfo resultInfo = verifyTaskEntity(commandContext);
        // A failed verification stops the whole batch; the ids are joined with commas, so [1, 2]
        // appears as "1,2" in the error.
        if (!resultInfo.isSuccess()) {
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                taskOperation, WfUtils.listToString(taskIds, ","), resultInfo.getDescription());
        }
        handleTaskEntities(commandContext);
    }

    @Override
    protected ResultInfo handleTasks(CommandContext commandContext, TaskInfo taskInfo) {
        TaskEntity taskEntity = (TaskEntity) taskInfo;
        // This lookup throws KDException if the task's model cannot be loaded, instead of
        // returning a failed result.
        if (!TaskModelCacheHelper.getTaskModelDefinitionCacheEntry(taskEntity.getTaskDefinitionKey()).getBizTask().isAllowCirculation()) {
            return new ResultInfo(false, String.format(ResManager.loadKDString("任务模型[%s]不允许传阅。",
                "CirculateBizTaskCmd_0", "bos-wf-task"), taskEntity.getTaskDefinitionKey()));
        }
        // Receivers must be a non-empty list with no null, and every distinct id must exist in
        // bos_user; otherwise this task fails and nothing is changed.
        if (!TransferBizTaskCmd.usersExist(param.getReceiverIds())) {
            return new ResultInfo(false, String.format(ResManager.loadKDString("用户ID%s为空或者不存在。",
                "TransferBizTaskCmd_2", "bos-wf-task"), param.getReceiverIds()));
        }
        // Before-listeners run only after both checks pass, so a rejected task triggers no
        // listener.
        executeBeforeHandleTaskListeners(taskEntity, variables);
        taskEntity.addUserIdentityLinks(param.getReceiverIds(), "circulation");
        // One log row is written per receiver; for example, receivers [7, 8] give two rows, both
        // carrying the same operator and opinion.
        for (Long receiverId : param.getReceiverIds()) {
            commandContext.getTaskHandleLogEntityManager().add(taskEntity.getId(), taskOperation, userId, receiverId,
                param.getOpinion());
        }
        dispatchTaskListener(taskEntity);
        addOperationLog(commandContext, taskEntity);
        return new ResultInfo(true);
    }

    @Override
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // All three listener hooks pass the fixed CIRCULATE value, whatever taskOperation holds.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity, TaskOperation.CIRCULATE.getValue(), variables);
    }

    @Override
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity, TaskOperation.CIRCULATE.getValue(), variables);
    }

    @Override
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity, TaskOperation.CIRCULATE.getValue(), variables);
    }
}
