/*
 * Validates the parameter objects of the external to-do task and process APIs: creating,
 * completing and deleting tasks, and creating, updating and deleting processes. Each static method
 * checks the fields in a fixed order and stops at the first one that fails. It then returns
 * ResultInfo(false, message), where the message is a localized string loaded by its
 * BizTaskApiUtils_n key from the bos-wf-task resource. If every check passes it returns
 * ResultInfo(true). The methods share no state, and because checking stops at the first failure, a
 * caller learns of only one missing field per call.
 */
package kd.bos.workflow.task.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.process.CreateProcessParams;
import kd.bos.workflow.engine.process.DeleteProcessParams;
import kd.bos.workflow.engine.process.UpdateProcessParams;
import kd.bos.workflow.engine.task.BizType;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;

/**
 * 外部待办接口，数据校验
 *
 * */
public class BizTaskApiUtils {
	/**
	 * 校验创建待办接口中的参数列表
	 *
	 * */
	public static ResultInfo verifyCreateBizTaskParam(TaskEntityInfo taskEntityInfo,boolean isMicro) {
		//如果是外部待办调用，必须校验外部资源id、外部来源业务、外部标识、外部系统名称、外部来源调用url
		if(!isMicro){
			// These four checks run only when isMicro is false, and they run before the task model
			// number check. A call that lacks both the resource id and the number therefore
			// reports only the resource id.
			if (WfUtils.isEmpty(taskEntityInfo.getResourceId())) {
				return new ResultInfo(false, ResManager.loadKDString("http接口创建任务，入参对象中外部资源ID为空。", "BizTaskApiUtils_0", "bos-wf-task"));
			}
			BizType bizType = taskEntityInfo.getBizType();
			// The null test short-circuits before getNumber and getName are called, and both the
			// number and the name must be non-empty.
			if (bizType == null || WfUtils.isEmpty(bizType.getNumber()) || WfUtils.isEmpty(bizType.getName())) {
				return new ResultInfo(false, ResManager.loadKDString("http接口创建任务，入参对象中来源业务为空。", "BizTaskApiUtils_1", "bos-wf-task"));
			}
			// Source and sourceName are both required, and a missing value in either one gives the
			// same message.
			if (WfUtils.isEmpty(taskEntityInfo.getSource()) || WfUtils.isEmpty(taskEntityInfo.getSourceName())) {
				return new ResultInfo(false, ResManager.loadKDString("http接口创建任务，入参对象中来源系统为空。", "BizTaskApiUtils_7", "bos-wf-task"));
			}
			if (WfUtils.isEmpty(taskEntityInfo.getUrl())) {
				return new ResultInfo(false, ResManager.loadKDString("http接口创建任务，入参对象中处理链接URL为空。", "BizTaskApiUtils_8", "bos-wf-task"));
			}
		}

		// 任务模型标识
		if (WfUtils.isEmpty(taskEntityInfo.getNumber())) {
			// This check runs for every caller, so when isMicro is true the task model number is
			// the only field checked.
			return new ResultInfo(false, ResManager.loadKDString("创建任务接口中，任务模型标识为空。", "BizTaskApiUtils_2", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}

	/**
	 * 校验处理待办接口中的参数列表
	 *
	 * */
	public static ResultInfo verifyCompleteBizTaskParam(CompleteOperationParam completeOperationParam) {
		//任务标识
		if (WfUtils.isEmptyForCollection(completeOperationParam.getTaskIds())) {
			// The task-id collection is checked first, so an empty collection fails before the
			// operator, message or decision option are looked at.
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，任务ID集合为空。", "BizTaskApiUtils_3", "bos-wf-task"));
		}
		// 处理人标识
		if (WfUtils.isEmpty(completeOperationParam.getOperaterId())) {
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，处理人为空。", "BizTaskApiUtils_4", "bos-wf-task"));
		}
		// 待办意见
		if (WfUtils.isEmpty(completeOperationParam.getAuditMessage())) {
			// An audit message is mandatory for completion, even when a decision option is
			// supplied.
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，处理意见为空。", "BizTaskApiUtils_5", "bos-wf-task"));
		}
		//决策项
		if (WfUtils.isEmpty(completeOperationParam.getDecOptionNumber())) {
			// Completing requires a decision option number; a request with ids, operator and
			// message but no decision fails here.
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，决策项为空。", "BizTaskApiUtils_6", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}

	/**
	 * 校验删除待办接口中的参数列表
	 *
	 * */
	public static ResultInfo verifyDeleteBizTaskParam(DeleteOperationParam deleteOperationParam) {
		// 任务标识
		if (WfUtils.isEmptyForCollection(deleteOperationParam.getTaskIds())) {
			// Deletion checks only the task ids and the operator; no audit message or decision
			// option is required.
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，任务ID集合为空。", "BizTaskApiUtils_3", "bos-wf-task"));
		}
		//处理人标识
		if (WfUtils.isEmpty(deleteOperationParam.getOperaterId())) {
			return new ResultInfo(false, ResManager.loadKDString("处理任务接口中，处理人为空。", "BizTaskApiUtils_4", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}

	/**
	 * 校验创建流程入参
	 *
	 * @param createProcessParams 创建流程参数
	 * @return “ResultInfo” 校验数据成功与否的结果，成功，则ResultInfo中存放的是boolean类型true，失败，则ResultInfo中存放的是提示信息
	 */
	public static ResultInfo verifyProcessParams(CreateProcessParams createProcessParams) {
		// 流程名称
		if (WfUtils.isEmptyForMap(createProcessParams.getName())) {
			// Name, subject, activity name, present assignee and source name are tested with
			// isEmptyForMap because they are map-valued. The id and url fields are tested with
			// isEmpty.
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【流程名称】为空。", "BizTaskApiUtils_9", "bos-wf-task"));
		}
		// 主题
		if (WfUtils.isEmptyForMap(createProcessParams.getSubject())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【流程主题】为空。", "BizTaskApiUtils_10", "bos-wf-task"));
		}
		// 当前活动节点ID
		if (WfUtils.isEmpty(createProcessParams.getActivityId())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【当前活动节点ID】为空。", "BizTaskApiUtils_11", "bos-wf-task"));
		}
		//当前活动节点名称
		if (WfUtils.isEmptyForMap(createProcessParams.getActivityName())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【当前活动节点名称】为空。", "BizTaskApiUtils_12", "bos-wf-task"));
		}
		// 当前任务id
		if (WfUtils.isEmpty(createProcessParams.getTaskId())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【当前任务ID】为空。", "BizTaskApiUtils_13", "bos-wf-task"));
		}
		// 当前任务处理人
		if (WfUtils.isEmptyForMap(createProcessParams.getPresentAssignee())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【当前任务处理人】为空。", "BizTaskApiUtils_14", "bos-wf-task"));
		}
		// 流程状态
		if (WfUtils.isEmpty(createProcessParams.getSuspensionState())) {
			// The suspension state must be present here, and the check at the end also requires
			// isActive() to be true.
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【流程状态】为空。", "BizTaskApiUtils_15", "bos-wf-task"));
		}
		// 流程发起人ID
		if (WfUtils.isEmpty(createProcessParams.getOperaterId())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【流程发起人ID】为空。", "BizTaskApiUtils_16", "bos-wf-task"));
		}
		// 外部流程实例ID
		if (WfUtils.isEmpty(createProcessParams.getResourceId())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【外部流程实例ID】为空。", "BizTaskApiUtils_17", "bos-wf-task"));
		}
		// 外部来源
		if (WfUtils.isEmpty(createProcessParams.getSource())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【外部来源】为空。", "BizTaskApiUtils_18", "bos-wf-task"));
		}
		// 外部来源名称
		if (WfUtils.isEmptyForMap(createProcessParams.getSourceName())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【外部来源名称】为空。", "BizTaskApiUtils_19", "bos-wf-task"));
		}
		// 外部流程链接
		if (WfUtils.isEmpty(createProcessParams.getUrl())) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【外部流程链接】为空。", "BizTaskApiUtils_20", "bos-wf-task"));
		}
		// 外部业务类型对象
		if (createProcessParams.getBizType() == null ||
			WfUtils.isEmpty(createProcessParams.getBizType().getNumber())) {
			// The null test short-circuits before getNumber is called. Unlike task creation, only
			// the business type number is required, not its name.
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【外部业务类型对象】为空。", "BizTaskApiUtils_21", "bos-wf-task"));
		}
		//流程状态
		if (!createProcessParams.isActive()) {
			// After the presence checks, three state rules follow: the process must be active,
			// must have no end time, and must have no end type. A new process therefore cannot
			// arrive already ended.
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【流程状态】应该为激活状态。", "BizTaskApiUtils_27", "bos-wf-task"));
		}
		// 结束时间
		if (createProcessParams.getEndTime() != null) {
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【结束时间】应该为空。", "BizTaskApiUtils_28", "bos-wf-task"));
		}
		// 结束类型
		if (WfUtils.isNotEmpty(createProcessParams.getEndType())) {
			// This check is reversed: a non-empty end type is what fails.
			return new ResultInfo(false, ResManager.loadKDString("创建流程接口中参数【结束类型】应该为空。", "BizTaskApiUtils_29", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}

	/**
	 * 校验更新流程接口中的参数列表
	 */
	public static ResultInfo verifyUpdateProcessParams(UpdateProcessParams updateProcessParams) {
		//苍穹流程ID
		if (WfUtils.isEmpty(updateProcessParams.getProcessId())) {
			// An update needs only the process id and the operator.
			return new ResultInfo(false, ResManager.loadKDString("更新流程接口中参数【苍穹流程ID】为空。", "BizTaskApiUtils_22", "bos-wf-task"));
		}

		// 操作人
		if (WfUtils.isEmpty(updateProcessParams.getOperaterId())) {
			return new ResultInfo(false, ResManager.loadKDString("更新流程接口中参数【操作人】为空。", "BizTaskApiUtils_23", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}

	/**
	 * 校验删除流程接口中的参数列表
	 */
	public static ResultInfo verifyDeleteProcessParams(DeleteProcessParams deleteProcessParams) {
		//苍穹流程ID
		if (WfUtils.isEmpty(deleteProcessParams.getProcessId())) {
			return new ResultInfo(false, ResManager.loadKDString("删除流程接口中参数【苍穹流程ID】为空。", "BizTaskApiUtils_24", "bos-wf-task"));
		}

		// 操作人
		if (WfUtils.isEmpty(deleteProcessParams.getOperaterId())) {
			return new ResultInfo(false, ResManager.loadKDString("删除流程接口中参数【操作人】为空。", "BizTaskApiUtils_25", "bos-wf-task"));
		}
		//删除原因
		if(WfUtils.isEmpty(deleteProcessParams.getDeleteReason())){
			// Deleting a process also requires a reason, which process update does not ask for.
			return new ResultInfo(false, ResManager.loadKDString("删除流程接口中参数【删除原因】为空。", "BizTaskApiUtils_26", "bos-wf-task"));
		}
		return new ResultInfo(true);
	}
}
