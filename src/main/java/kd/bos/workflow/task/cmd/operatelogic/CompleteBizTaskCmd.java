/*
 * Completes business tasks by reusing the inherited CompleteTaskCmd flow while changing some of
 * its hooks. Listener hooks go to business-task listeners tagged with the COMPLETE operation
 * value. Composite-task revoting, coordinate-task handling and decision checks are switched off.
 * Compensation jobs are planned through TaskModelJobHelper. The constructors and
 * executeTaskOperation fill the inherited fields, and execute then takes either the compensation
 * path or the verify-and-handle path.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.CompleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.job.TaskModelJobHelper;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;
import kd.bos.workflow.task.model.BizTask;

public class CompleteBizTaskCmd extends CompleteTaskCmd implements Command<BatchOperateResult>, ITaskOperationPlugin {

	private BizTask bizTask;

	public CompleteBizTaskCmd(CompleteOperationParam completeOperationParam) {
		this.completeOperationParam = completeOperationParam;
		this.variables = completeOperationParam.getVariables() == null ? new HashMap<>()
				: completeOperationParam.getVariables();
		this.decOptionNumber = completeOperationParam.getDecOptionNumber();
		this.auditMessage = completeOperationParam.getAuditMessage();
		this.userId = completeOperationParam.getOperaterId();
		this.taskIds = completeOperationParam.getTaskIds();
	}

	public CompleteBizTaskCmd() {
		super();
	}

	/**
	 * Unlike the CompleteOperationParam paths, this constructor keeps variables exactly as passed,
	 * without replacing null with an empty map.
	 */
	public CompleteBizTaskCmd(List<Long> taskIds, Long userId, boolean compensation, Map<String, Object> variables) {
		this.taskIds = taskIds;
		this.userId = userId;
		this.compensation = compensation;
		this.variables = variables;
	}

	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		// Compensation runs handle the compensation tasks, trigger the completion event and return
		// null instead of batchOperateResult.
		if (compensation) {
			handleCompensationTasks(commandContext);
			triggerTaskComplateEvent(commandContext);
			return null;
		}
		completeBizTask(commandContext);
		return batchOperateResult;
	}

	@Override
	public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo) {
		if (!(taskOperationInfo instanceof CompleteOperationParam)) {
			throw new KDException(TaskErrorCode.parseTaskModelError());
		}
		this.completeOperationParam = (CompleteOperationParam) taskOperationInfo;
		this.variables = completeOperationParam.getVariables() == null ? new HashMap<>()
				: completeOperationParam.getVariables();
		this.decOptionNumber = completeOperationParam.getDecOptionNumber();
		this.auditMessage = completeOperationParam.getAuditMessage();
		this.userId = completeOperationParam.getOperaterId();
		this.taskIds = completeOperationParam.getTaskIds();
		completeBizTask(Context.getCommandContext());
		return this.batchOperateResult;

	}

	private void completeBizTask(CommandContext commandContext) {
		// A failed check throws with the operation value, the task ids joined by commas and the
		// check's description. For example, ids [1, 2] give "1,2".
		ResultInfo resultInfo = verifyTask();
		if (!resultInfo.isSuccess())
			throw new KDException(TaskErrorCode.verifyNotPassError(), new Object[] {
					TaskOperation.COMPLETE.getValue(), WfUtils.listToString(this.taskIds, ","),
					resultInfo.getDescription() });
		// Variables are prepared before handleTask so the completion flow sees them.
		setVariables();
		handleTask(commandContext);
	}

	protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
				TaskOperation.COMPLETE.getValue(), variables);
	}

	protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity,
				TaskOperation.COMPLETE.getValue(), variables);
	}

	protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
				TaskOperation.COMPLETE.getValue(), variables);
	}

	/**
	 * Left empty so completing a business task never revotes composite tasks.
	 */
	@Override
	protected void revoteCompositeTask(CommandContext commandContext) {
	}

	protected boolean isNeedDealWithCompositeTask() {
		return false;
	}

	@Override
	@Deprecated
	public ResultInfo verifyTaskDecision() {
		// Always reports success, so no decision option is enforced for business tasks.
		return new ResultInfo(true);
	}

	@Override
	protected void planBatchCompensationTaskJob(List<TaskEntity> taskEntities) {
		// Compensation jobs are planned through TaskModelJobHelper with this command's variables.
		TaskModelJobHelper.create().planBatchCompensationBizTaskJob(taskEntities, this.variables);
	}

	/**
	 * Empty so coordinate tasks that are not yet dealt with are left as they are.
	 */
	@Override
	protected void dealUndealCoordindateTask(CommandContext commandContext, TaskHelper taskHelper,
			List<TaskEntity> ts) {
	}

	/**
	 * Writes into the same variables map the command holds, so a map passed in by the caller is
	 * changed too. "terminal" and "auditNumber" are put back under their own keys, which adds them
	 * with null when absent. "auditName" is taken from the "auditMessage" variable, not from the
	 * auditMessage field.
	 */
	protected Map<String, Object> getHandleTaskParameters(TaskInfo info) {
		this.variables.put("taskCompensation", true);
		this.variables.put("terminal", this.variables.get("terminal"));
		this.variables.put("auditName", this.variables.get("auditMessage"));
		this.variables.put("auditNumber", this.variables.get("auditNumber"));
		return this.variables;
	}
}
