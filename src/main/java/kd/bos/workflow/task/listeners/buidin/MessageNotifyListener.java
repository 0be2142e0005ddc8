/*
 * After a task is handled, sends the node messages configured on that task's cached model. The
 * task's definition key selects a TaskModelCacheEntry, and its BizTask gives the incoming messages
 * for a create event or the outgoing messages for any other event. Only models with the notify
 * flag set and at least one receiver are kept. These go in one call to the message service of the
 * current command context, so a command context must be active when the listener runs.
 */
package kd.bos.workflow.task.listeners.buidin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.task.cache.TaskModelCacheEntry;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.listeners.BizTaskListener;
import kd.bos.workflow.task.model.BizTask;

/**
 * 节点消息发送监听器
 *
 */
public class MessageNotifyListener implements BizTaskListener {
	private static Log logger = LogFactory.getLog(MessageNotifyListener.class);

	@Override
	public void afterHandleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
		// Any other AgentTask implementation is ignored silently, with no message and no log.
		if (agentTask instanceof TaskEntity) {
			TaskEntity taskEntity = (TaskEntity) agentTask;
			sendMessage(taskEntity, eventName, params);
		}
	}

	private void sendMessage(TaskEntity taskEntity, String eventName, Map<String, Object> params) {
		String taskModelNumber = taskEntity.getTaskDefinitionKey();
		TaskModelCacheEntry taskModelCacheEntry = TaskModelCacheHelper.getTaskModelDefinitionCacheEntry(taskModelNumber);
		BizTask bizTask = taskModelCacheEntry.getBizTask();
		List<MessageSendModel> messageSendModels = null;
		// Only the create event selects incoming messages. Every other event name, null included,
		// falls through to the outgoing ones, because equals is called on the constant.
		if (TaskOperation.CREATE.getValue().equals(eventName)) {
			messageSendModels = bizTask.getInMsg();
		} else {
			messageSendModels = bizTask.getOutMsg();
		}
		// When nothing is configured for this event, the method returns before any logging or
		// sending.
		if (CollectionUtil.isEmpty(messageSendModels)) {
			return;
		}
		List<MessageSendModel> targetSendModel = new ArrayList<>();
		for (MessageSendModel messageSendModel : messageSendModels) {
			List<ParticipantModelEntityImpl> receivers = messageSendModel.getReceiver();
			// Example: of three models, one with notify off and one with an empty receiver list,
			// only the third is kept in targetSendModel.
			if (messageSendModel.isNotify() && WfUtils.isNotEmptyForCollection(receivers)) {
				targetSendModel.add(messageSendModel);
			}
		}
		if (CollectionUtil.isNotEmpty(targetSendModel)) {
			logger.info(String.format("进入节点发送消息,节点名称[%s]", taskModelNumber));
			// All kept models go out in a single call, and the original event name is passed along
			// with them.
			Context.getCommandContext().getMessageService().sendMessageForNode(taskEntity, taskModelNumber,
					targetSendModel, eventName);
		}
	}
}
