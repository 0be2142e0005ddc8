/*
 * Runs a task-model operation by finding the main-logic plugin class for the task's model and
 * operation and invoking it as an external interface. execute first claims a cache mark built from
 * the operation and task ids, so a second identical request is rejected while the first runs; the
 * mark is released in finally. For operations other than create and assign, it checks the ids
 * against the active task table and then the history table, and drops non-business tasks. It then
 * reads the model number and resolves the plugin from the cache, from the model definition, or
 * from a built-in default class. validateTaskInfo sets taskType, and the default lookup reads it,
 * so validation must come before plugin resolution.
 */
package kd.bos.workflow.task.cmd.operatelogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.extitf.ExtItfCallerType;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.HandleTask;
import kd.bos.workflow.engine.impl.cmd.task.taskmodel.ResultInfo;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.engine.task.operation.TaskOperationParam;
import kd.bos.workflow.task.cache.TaskModelCacheHelper;
import kd.bos.workflow.task.enumeration.TaskOperation;
import kd.bos.workflow.task.exception.TaskErrorCode;
import kd.bos.workflow.task.model.BizTaskOperate;
import kd.bos.workflow.task.service.TaskModelService;

/**
 * <p>
 * 任务操作主逻辑
 * </p>
 *
 */
public class TaskOperationCmd implements Command<TaskOperateResult> {


	private static Log logger = LogFactory.getLog(TaskOperationCmd.class);


	/**
	 * Set once by the constructor; it drives validation, key building, the model number source and
	 * default plugin choice.
	 */
	private TaskOperation taskOperation;
	private TaskOperationInfo taskOperationInfo;
	/**
	 * Only the three-argument constructor sets this. ASSIGN needs it, because the model number
	 * comes from its definition key.
	 */
	private TaskEntity taskEntity;
	/**
	 * Holds the claimed cache key, or is cleared when the claim fails. This way finally only
	 * releases a mark this call owns.
	 */
	private String requestMarkId = "";
	//默认任务类型--待办任务
	private String taskType = TOHANDLE;

	private static final String TOHANDLE = "tohandle";
	private static final String HANDLED = "handled";
	/**
	 * Stored in the cache when neither the cache nor the model defines a plugin. The built-in
	 * class is then chosen on each call.
	 */
	private static final String USEDEFAULT = "useDefault";

	public TaskOperationCmd(TaskOperation taskOperation, TaskOperationInfo taskOperationInfo) {
		this.taskOperation = taskOperation;
		this.taskOperationInfo = taskOperationInfo;
	}

	public TaskOperationCmd(TaskOperation taskOperation, TaskOperationInfo taskOperationInfo, TaskEntity taskEntity) {
		this.taskOperation = taskOperation;
		this.taskOperationInfo = taskOperationInfo;
		this.taskEntity = taskEntity;
	}

	@Override
	public TaskOperateResult execute(CommandContext commandContext) {
		String taskModelNumber = "";
		try {
			// Null for CREATE, so create requests skip the duplicate check and nothing is released
			// afterwards.
			this.requestMarkId = getRequestMarkId();
			// 防止同一请求重复执行
			if (WfUtils.isNotEmpty(this.requestMarkId)
					&& WfCacheHelper.putCurrentExecuteBySceneAndKey(requestMarkId) <= 0) {
				// The mark belongs to the request already running, so this one must not release it.
				this.requestMarkId = "";
				String validateMsg = ResManager.loadKDString("请求已在执行，请勿重复操作。", "CompleteTaskCmd_0",
						"bos-wf-engine", new Object[0]);
				throw new KDException(TaskErrorCode.taskOperateDuplicationError(),
						new Object[] { taskOperation.getValue(), validateMsg });
			}
			// 校验参数并过滤无关任务
			ResultInfo resultInfo = validateTaskInfo();
			// Happens when every found task is a non-business task. The prepared batch result is
			// returned without running any plugin.
			if (!resultInfo.isSuccess()) {
				return (TaskOperateResult) resultInfo.getData().get("batchOperateResult");
			}
			Map<String, Object> data = resultInfo.getData();
			DynamicObjectCollection taskInfos = (DynamicObjectCollection) data.get("taskInfos");
			// 获取taskmodel, 取第一个即可
			// CREATE and ASSIGN have no task rows; their model number comes from the request or the task.
			if ((taskInfos != null && taskInfos.size() > 0) || TaskOperation.CREATE == taskOperation
					|| TaskOperation.ASSIGN == taskOperation) {
				// Only the first task row is read, so all tasks in one request are taken to share
				// a model.
				taskModelNumber = getTaskModelNumber(taskInfos);

			}
			String traceId = RequestContext.get().getTraceId();
			String taskOperationPlugin = getTaskOperationLogicPlugin(taskModelNumber);
			logger.info("使用模型定义[%s]操作[%s]的主逻辑插件[%s],[%s]", taskModelNumber,
					taskOperation.getValue(), taskOperationPlugin, traceId);
			// Operations without a built-in default, and without a configured plugin, end up here.
			if (WfUtils.isEmpty(taskOperationPlugin)) {
				throw new KDException(TaskErrorCode.taskOperationPluginNotExsitError(),
						new Object[] { taskOperation.getValue() });
			}

			return invokePlugin(taskOperationPlugin);
		} catch (Exception e) {
			logger.info(String.format("使用模型定义[%s]操作[%s]的主逻辑插件异常[%s]", taskModelNumber,
					taskOperation.getValue(), WfUtils.getExceptionStacktrace(e)));
			// Every exception, including the duplicate and missing-plugin errors thrown above, is
			// rethrown as a common error carrying only the message.
			throw new KDException(TaskErrorCode.commonError(), new Object[] { e.getMessage() });
		} finally {
			// 释放请求标记
			if (WfUtils.isNotEmpty(requestMarkId)) {
				WfCacheHelper.removeCurrentExecuteBySceneAndKey(requestMarkId);
			}
		}
	}

	private ResultInfo validateTaskInfo() {
		// These operations carry no task ids to check, so validation passes at once.
		if (TaskOperation.CREATE == taskOperation || TaskOperation.ASSIGN == taskOperation) {
			return new ResultInfo(true);
		}
		TaskOperationParam taskOperationParam = (TaskOperationParam) taskOperationInfo;
		List<Long> taskIds = taskOperationParam.getTaskIds();
		DynamicObjectCollection taskInfos = QueryServiceHelper.query("wf_task",
				"id, taskdefinitionkey, billno, source", new QFilter[]{new QFilter("id", "in", taskIds)});
		// Only ids absent from the active table are looked up in history. Example: ids [1,2] with
		// 1 active queries history for 2 alone.
		Set<Long> remainingTaskIds = new HashSet<>(taskIds);
		if (taskInfos != null && taskInfos.size() > 0) {
			List<Long> ids = taskInfos.stream()
					.map(e -> e.getLong("id"))
					.collect(Collectors.toList());
			remainingTaskIds.removeAll(ids);
		}
		DynamicObjectCollection hiTaskInfos = null;
		if (!WfUtils.isEmptyForCollection(remainingTaskIds)) {
			hiTaskInfos = QueryServiceHelper.query("wf_hitaskinst",
					"id, taskdefinitionkey, billno, source", new QFilter[]{new QFilter("id", "in", remainingTaskIds)});
		}
		if (WfUtils.isEmptyForCollection(taskInfos) && WfUtils.isEmptyForCollection(hiTaskInfos)) {
			// 暂时预留处理异常情况
			throw new KDException(TaskErrorCode.verifyNotPassError(),
					new Object[] { taskOperation.getValue(), WfUtils.listToString(taskIds, ","),
							"tasks is not exist" });
		}
		// A request mixing active and handled tasks is rejected. In the example above, finding 2
		// in history triggers this error.
		if (!WfUtils.isEmptyForCollection(taskInfos) && !WfUtils.isEmptyForCollection(hiTaskInfos)) {
			// 同时存在待办和已办任务，暂时预留处理异常情况
			throw new KDException(TaskErrorCode.verifyNotPassError(),
					new Object[] { taskOperation.getValue(), WfUtils.listToString(taskIds, ","),
							"exist todo task and handled task "});
		}
		if (!WfUtils.isEmptyForCollection(taskInfos)) {
			return validateTaskInfoEmpty(taskInfos, taskIds);
		} else if (!WfUtils.isEmptyForCollection(hiTaskInfos)) {
			// Recorded before filtering, so the DELETE default points to the handled-task class.
			taskType = HANDLED;
			return validateTaskInfoEmpty(hiTaskInfos, taskIds);
		} else {
			return new ResultInfo(false, "");
		}

	}

	/**
	 * Keeps only rows whose source marks a business task. Each other row is removed from the
	 * collection, and its id is removed from the given id list.
	 */
	private ResultInfo validateTaskInfoEmpty(DynamicObjectCollection taskInfos, List<Long> taskIds) {

		// 再次过滤,只保留业务任务
		StringBuilder logMsg = new StringBuilder();
		Iterator<DynamicObject> iterator = taskInfos.iterator();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			if (TaskUtils.isBizTask(next.getString("source"))) {
				continue;
			} else {
				long taskId = next.getLong("id");
				String billno = next.getString("billno");
				logMsg.append("[").append(taskId).append("-").append(billno).append("]").append(",");
				// Boxing makes this remove the id by value rather than by index.
				taskIds.remove(Long.valueOf(taskId));
				iterator.remove();

			}
		}
		Map<String, Object> data = new HashMap<>();
		// 全部任务都不是业务任务
		if (taskInfos.isEmpty()) {
			BatchOperateResult batchOperateResult = new BatchOperateResult();
			batchOperateResult.setValidateMsg("All tasks do not belong to bizTasks");
			batchOperateResult.setSucessCount(0);
			batchOperateResult.setFailedCount(taskIds.size());
			data.put("batchOperateResult", batchOperateResult);
			// The data map carries the batch result that execute returns directly in this case.
			return new ResultInfo(false, "All tasks do not belong to bizTasks", data);
		}
		// Passed on so execute can read the model number from the remaining rows.
		data.put("taskInfos", taskInfos);
		return new ResultInfo(true, "", data);

	}

	private TaskOperateResult invokePlugin(String taskOperationPlugin) {
		Map<String, Object> classInfo = new HashMap<>();
		classInfo.put("type", "class");
		classInfo.put("value", taskOperationPlugin);
		// The plugin is described as JSON with type "class" and the class name as value, which
		// executeExtItf receives as the implementation.
		String impl = SerializationUtils.toJsonString(classInfo);
		Object result;
		Object[] args = null;
		// With both inputs the plugin gets info then entity. With one, it gets only that one. With
		// neither, args stays null.
		if (taskOperationInfo != null && taskEntity != null) {
			args = new Object[] {taskOperationInfo, taskEntity};
		} else {
			if (taskOperationInfo != null) {
				args = new Object[] {taskOperationInfo};
			}
			if (taskEntity != null) {
				args = new Object[] {taskEntity};
			}
		}
		result = ExternalInterfaceUtil.executeExtItf(ExtItfCallerType.TASKOPERATIONPLUGIN, impl, args);
		// Results of any other type, or null, become null.
		if (result instanceof BatchOperateResult) {
			return (BatchOperateResult) result;
		}
		if (result instanceof TaskInfo) {
			return (TaskInfo) result;
		}
		return null;

	}

	private String getTaskOperationLogicPlugin(String taskModelNumber) {
		// The cache is keyed by model number and operation.
		String taskOperationPlugin = TaskModelCacheHelper.getOperationMainLogicPlugin(taskModelNumber, taskOperation);

		if (WfUtils.isEmpty(taskOperationPlugin)) {
			BizTaskOperate bizTaskOperate = TaskModelService.create().getTaskModelOperateDefinition(
					taskModelNumber,
					taskOperation);
			// The sentinel is cached instead of a concrete class, because the DELETE default
			// depends on taskType and can differ between requests.
			taskOperationPlugin = USEDEFAULT;
			// 取操作定义的
			if (bizTaskOperate != null && WfUtils.isNotEmpty(bizTaskOperate.getOperateMainLogicPlugin())) {
				taskOperationPlugin = bizTaskOperate.getOperateMainLogicPlugin();
			}
			logger.info(String.format("操作[%s]的逻辑插件[%s].and from model",
					taskOperation.getValue(), taskOperationPlugin));

			// 放入缓存
			TaskModelCacheHelper.putOperationMainLogicPlugin(taskModelNumber, taskOperation, taskOperationPlugin);
		} else {
			logger.info(String.format("操作[%s]的逻辑插件[%s].and from cache",
					taskOperation.getValue(), taskOperationPlugin));
		}

		// Compared case-insensitively, so a model that sets the plugin to this word in any case
		// also falls back to the default.
		if (USEDEFAULT.equalsIgnoreCase(taskOperationPlugin)) {
			// 没有主逻辑才使用默认
			taskOperationPlugin = getOperationDefaultLogicPlugin();
		}
		return taskOperationPlugin;
	}

	private String getOperationDefaultLogicPlugin() {
		Class<? extends HandleTask> operationPlugin = null;
		// Maps each operation to its built-in command class. SUSPEND and ACTIVATE share one class,
		// and DELETE picks by taskType.
		switch (taskOperation) {
			case CREATE:
				operationPlugin = (Class<? extends HandleTask>) (Class) CreateBizTaskCmd.class;
				break;
			case ASSIGN:
				operationPlugin = AssignBizTaskCmd.class;
				break;
			case COMPLETE:
				operationPlugin = (Class<? extends HandleTask>) (Class) CompleteBizTaskCmd.class;
				break;
			case DELETE:
				if (TOHANDLE.equals(taskType)) {
					operationPlugin = (Class<? extends HandleTask>) (Class) DeleteBizTaskCmd.class;
				} else if (HANDLED.equals(taskType)) {
					operationPlugin = (Class<? extends HandleTask>) (Class) DeleteHandledBizTaskCmd.class;
				}
				break;
			case CLOSE:
				operationPlugin = (Class<? extends HandleTask>) (Class) CloseBizTaskCmd.class;
				break;
			case TRANSFER:
				operationPlugin = (Class<? extends HandleTask>) (Class) TransferBizTaskCmd.class;
				break;
			case CIRCULATE:
				operationPlugin = (Class<? extends HandleTask>) (Class) CirculateBizTaskCmd.class;
				break;
			case SUSPEND:
			case ACTIVATE:
				operationPlugin = (Class<? extends HandleTask>) (Class) SuspendActiveBizTaskCmd.class;
				break;
			default:
				operationPlugin = null;
		}
		if (operationPlugin != null) {
			// The canonical name is what invokePlugin places in the JSON class value.
			return operationPlugin.getCanonicalName();
		}
		return null;
	}

	private String getTaskModelNumber(DynamicObjectCollection taskInfos) {
		String taskModelNumber = "";
		// CREATE reads the number from the request info, and ASSIGN reads it from the task entity.
		// Other operations use the first validated row, so taskInfos must be non-empty.
		if (TaskOperation.CREATE == taskOperation) {
			taskModelNumber = ((TaskEntityInfo) taskOperationInfo).getNumber();
		} else if (TaskOperation.ASSIGN == taskOperation) {
			taskModelNumber = taskEntity.getTaskDefinitionKey();
		} else {
			taskModelNumber = taskInfos.get(0).getString("taskdefinitionkey");
		}
		return taskModelNumber;
	}

	private String getRequestMarkId() {
		if (TaskOperation.CREATE == taskOperation) {
			return null;
		}
		if (taskEntity != null) {
			// A single entity's id is wrapped in a list, so it yields the same key format as an id
			// list.
			return getRequestMarkId(taskEntity.getId());
		}
		TaskOperationParam taskOperationParam = (TaskOperationParam) taskOperationInfo;
		List<Long> taskIds = taskOperationParam.getTaskIds();
		return getRequestMarkId(taskIds);

	}

	private String getRequestMarkId(Long taskId) {
		List<Long> taskIds = new ArrayList<>();
		taskIds.add(taskId);
		return getRequestMarkId(taskIds);
	}

	private String getRequestMarkId(List<Long> taskIds) {
		// The whole id list becomes one element, so two requests with the same operation and id
		// list produce the same key.
		String requestKey = WfUtils.listToString(Collections.singletonList(taskIds), ",");
		return String.format("wf/taskmodeloperate/%s/%s", taskOperation.getValue(), requestKey);
	}

}
