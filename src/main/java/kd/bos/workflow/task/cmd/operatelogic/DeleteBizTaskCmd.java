/*
 * Deletes public to-do tasks on behalf of one operator, either as an engine command or through the
 * task-operation plugin entry. Both entries copy the task ids, the operator id and the DELETE
 * operation from a DeleteOperationParam into inherited fields, then run deleteBizTask.
 * deleteBizTask validates first, then calls the inherited handleTaskEntities and triggerEvent in
 * that order. The inherited batchOperateResult is returned to the caller. The listener hooks
 * forward the DELETE operation value to the biz task listener helper.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.DeleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;

/**
 * 删除公共待办命令
 *
 */
public class DeleteBizTaskCmd extends DeleteTaskCmd implements Command<BatchOperateResult>, ITaskOperationPlugin {
    /**
     * 构造方法
     */
    public DeleteBizTaskCmd() {
    }

    /**
     * 构造方法
     *
     * @param deleteOperationParam 删除操作参数
     */
    public DeleteBizTaskCmd(DeleteOperationParam deleteOperationParam) {
        // Fills the same inherited fields as executeTaskOperation, so both entries prepare
        // identical state.
        this.deleteOperationParam = deleteOperationParam;
        this.taskIds = deleteOperationParam.getTaskIds();
        this.userId = deleteOperationParam.getOperaterId();
        this.taskOperation = TaskOperation.DELETE.getValue();
    }

    /**
     * 执行删除公共待办的操作
     *
     * @param commandContext 命令上下文
     * @return 批量处理结果：{@link BatchOperateResult}
     */
    @Override
    public BatchOperateResult execute(CommandContext commandContext) {
        // Returns the inherited batch result filled during deletion rather than a value built
        // here.
        this.deleteBizTask(commandContext);
        return this.batchOperateResult;
    }

    /**
     * 执行公共待办的删除命令
     *
     * @param taskOperationInfo 命令参数
     * @return 返回任务操作结果类型，{@link TaskOperateResult}
     */
    @Override
    public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
        // Any other operation info type fails with a parse error and nothing is deleted.
        if (taskOperationInfo instanceof DeleteOperationParam) {
            this.deleteOperationParam = (DeleteOperationParam) taskOperationInfo;
            this.taskIds = this.deleteOperationParam.getTaskIds();
            this.userId = this.deleteOperationParam.getOperaterId();
            this.taskOperation = TaskOperation.DELETE.getValue();
        } else {
            throw new KDException(TaskErrorCode.parseTaskModelError());
        }
        CommandContext commandContext = Context.getCommandContext();
        this.deleteBizTask(commandContext);
        return this.batchOperateResult;
    }

    /**
     * 删除公共待办执行方法
     *
     * @param commandContext 命令上下文对象
     */
    private void deleteBizTask(CommandContext commandContext) {
        // 删除公共待办命令执行
        ResultInfo resultInfo = this.verifyTaskEntity(commandContext);
        if (!resultInfo.isSuccess()) {
            // The error includes the comma-joined task ids and the current batch result text.
            throw new KDException(TaskErrorCode.verifyNotPassError(),
                new Object[] {TaskOperation.DELETE.getValue(), WfUtils.listToString(this.taskIds, ","),
                    this.batchOperateResult.toString()});
        }
        // Deletion and event triggering happen only after validation has passed.
        this.handleTaskEntities(commandContext);
        this.triggerEvent(commandContext);
    }

    /**
     * 校验任务实体，删除命令，操作人必须存在，多条公共待办也只能由一个操作人操作
     *
     * @param commandContext 命令上下文对象
     * @return 结果信息对象：{@link ResultInfo}
     */
    @Override
    protected ResultInfo verifyTaskEntity(CommandContext commandContext) {
        // 调用父类校验
        ResultInfo resultInfo = super.verifyTaskEntity(commandContext);
        // A parent failure is returned unchanged and the operator check is skipped.
        if (!resultInfo.isSuccess()) {
            return resultInfo;
        }
        // This is the same id copied into userId when the command was prepared.
        Long operaterId = this.deleteOperationParam.getOperaterId();
        boolean exists = false;
        // 操作人ID为空返回false
        if (operaterId != null) {
            // The bos_user lookup only runs for a non-null id. With a null id, exists stays false.
            exists = QueryServiceHelper.exists("bos_user",
                new QFilter[] {new QFilter("id", "=", this.deleteOperationParam.getOperaterId())});
        }
        // A null operator id and an unknown operator id produce the same localized message.
        if (operaterId == null || !exists) {
            return new ResultInfo(false,
                ResManager.loadKDString("操作人ID为空或者不存在。", "DeleteBizTaskCmd_0", "bos-wf-task", new Object[0]));
        }
        return new ResultInfo(true);
    }

    /**
     * 执行之前操作的事件监听器
     *
     * @param taskEntity     任务执行体
     * @param variables      参数对象列表
     */
    protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        // Each hook creates a new helper and tags the call with the DELETE operation value.
        BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
            TaskOperation.DELETE.getValue(), variables);
    }

    /**
     * 处理任务事件监听器
     *
     * @param taskEntity     任务执行体
     * @param variables      参数对象列表
     */
    protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity, TaskOperation.DELETE.getValue(),
            variables);
    }

    /**
     * 执行之后的任务事件监听
     *
     * @param taskEntity     任务执行体
     * @param variables      参数对象列表
     */
    protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
        BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
            TaskOperation.DELETE.getValue(), variables);
    }
}
