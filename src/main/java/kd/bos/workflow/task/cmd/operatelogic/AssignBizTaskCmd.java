/*
 * Assigns participants to a business task by adding "participant" identity links for a list of
 * user ids. The ids come from the explicit participant infos when there are any. Otherwise they
 * are calculated from the participant model of the cached task definition. The command can run as
 * a Command, with fields set by the constructor, or as a task-operation plugin, which sets the
 * fields and uses the current CommandContext. Either way assignBizTask runs the before-handle
 * listeners, resolves users, adds links, dispatches the assign listener, and then runs the handle
 * and after-handle listeners. The listener hooks delegate to BizTaskListenerExecuteHelper with the
 * ASSIGN operation value.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.HandleTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.cache.TaskModelCacheEntry;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.cmd.ITaskOperationPlugin;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.listeners.BizTaskListenerExecuteHelper;
import kd.bos.workflow.task.model.BizTask;
import kd.bos.workflow.task.model.BizTaskOperate;

public class AssignBizTaskCmd extends HandleTask implements Command<BatchOperateResult>, ITaskOperationPlugin {

	private static Log logger = LogFactory.getLog(AssignBizTaskCmd.class);
	/**
	 * Set only as a side effect of getTaskParticipant, when participants are calculated from the
	 * cached task model.
	 */
	private BizTask bizTask;
	private BizTaskOperate bizTaskOperate;
	/**
	 * execute needs taskEntity and taskEntityInfo to be set; the no-argument constructor leaves
	 * them null until executeTaskOperation fills them.
	 */
	private TaskEntity taskEntity;
	private TaskEntityInfo taskEntityInfo;

	public AssignBizTaskCmd() {
		super();
	}

	public AssignBizTaskCmd(TaskEntity taskEntity, TaskEntityInfo taskEntityInfo) {
		super();
		this.taskEntity = taskEntity;
		this.taskEntityInfo = taskEntityInfo;
	}

	@Override
	public BatchOperateResult execute(CommandContext commandContext) {
		assignBizTask(commandContext);
		return null;
	}

	@Override
	public TaskOperateResult executeTaskOperation(TaskOperationInfo taskOperationInfo, AgentTask agentTask) {
		// Rejects operation info or tasks of other types with a parse error before any field is
		// changed.
		if (!(taskOperationInfo instanceof TaskEntityInfo) || !(agentTask instanceof TaskEntity)) {
			throw new KDException(TaskErrorCode.parseTaskModelError());
		}
		this.taskEntityInfo = (TaskEntityInfo) taskOperationInfo;
		this.taskEntity = (TaskEntity) agentTask;
		assignBizTask(Context.getCommandContext());
		return null;
	}

	private void assignBizTask(CommandContext commandContext) {
		// Before-handle listeners run before participants are resolved, so they still run when the
		// method later returns without assigning anyone.
		executeBeforeHandleTaskListeners(taskEntity, null);
		List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
		List<Long> userIds = null;
		if (participantInfos != null && !participantInfos.isEmpty()) {
			// Duplicate user ids are collapsed. For example, infos for users 5, 5 and 7 give [5,
			// 7].
			userIds = participantInfos.stream().map(participantInfo -> participantInfo.getUserId()).distinct()
					.collect(Collectors.toList());
		} else {
			userIds = getTaskParticipant(taskEntity);
		}
		// Only a null list stops the assignment; an empty list from the calculator still goes on
		// to add links and fire the listeners.
		if (userIds == null) {
			logger.info("assignTask: no participants");
			return;
		}
		taskEntity.addUserIdentityLinks(userIds, "participant");
		// The assign listener is dispatched after the links are added, and the handle and
		// after-handle listeners follow in that order.
		TaskBehaviorUtil.dispatchTaskAssignListener(taskEntity, null);
		executeHandleTaskListeners(taskEntity, null);
		executeAfterHandleTaskListeners(taskEntity, null);
	}

	private List<Long> getTaskParticipant(TaskEntity taskEntity) {
		// The participant model comes from the cached definition keyed by the task definition key.
		TaskModelCacheEntry taskModelDefinitionCacheEntry = TaskModelCacheHelper
				.getTaskModelDefinitionCacheEntry(taskEntity.getTaskDefinitionKey());
		bizTask = taskModelDefinitionCacheEntry.getBizTask();
		ParticipatantModel activeTaskParticipant = bizTask.getParticipant();
		List<ParticipantModelEntityImpl> participant = activeTaskParticipant.getParticipant();
		ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext()
				.getProcessEngineConfiguration();
		ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
		// Only the process instance id is passed as an extra parameter to the calculator, together
		// with the business key from taskEntityInfo.
		HashMap<String, Object> paramMap = new HashMap<>();
		paramMap.put("processInstanceId", taskEntity.getProcessInstanceId());
		List<Long> userIds = participantCalculator.getUserIds(taskEntityInfo.getBusinessKey(), taskEntity, participant,
				paramMap);
		return userIds;
	}

	@Override
	protected void executeBeforeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		// Business-task listeners replace the inherited ones and are tagged with the ASSIGN
		// operation value.
		BizTaskListenerExecuteHelper.create().executeBeforeHandleBizTaskListener(taskEntity,
				TaskOperation.ASSIGN.getValue(), variables);
	}

	@Override
	protected void executeHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		BizTaskListenerExecuteHelper.create().executeHandleBizTaskListener(taskEntity,
				TaskOperation.ASSIGN.getValue(), variables);
	}

	@Override
	protected void executeAfterHandleTaskListeners(TaskEntity taskEntity, Map<String, Object> variables) {
		BizTaskListenerExecuteHelper.create().executeAfterHandleBizTaskListener(taskEntity,
				TaskOperation.ASSIGN.getValue(), variables);
	}
}
