package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;
import kd.bos.workflow.task.utils.TaskJobUtils;

@SuppressWarnings("all")
public class CreateOrUpdateTaskJobFromEntityCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = -8205191735752830826L;
	protected static Log log = LogFactory.getLog(CreateOrUpdateTaskJobFromEntityCmd.class);

	private final Entity entity;
	/**
	 * Event type code compared with ENTITY_CREATED and ENTITY_UPDATED. The one-argument
	 * constructor leaves it null, so execute inserts nothing when no task job exists and takes the
	 * final else branch when one does.
	 */
	private String eventType;
	public static final String SUCCESS = "success";
	public static final String NOCODE = "nocode";

	public CreateOrUpdateTaskJobFromEntityCmd(Entity entity) {
		this.entity = entity;
	}

	public CreateOrUpdateTaskJobFromEntityCmd(Entity entity, String eventType) {
		this.entity = entity;
		this.eventType = eventType;
	}

	@Override
	public Void execute(CommandContext commandContext) {
		// The cast runs before the try block, so an entity that is not a JobEntity makes execute
		// throw instead of logging and returning null.
		JobEntity jobEntity = (JobEntity) entity;
		if (!"async-todo".equalsIgnoreCase(jobEntity.getJobHandlerType())) {
			return null;
		}

		String configuration = jobEntity.getJobHandlerConfiguration();
		Map<String, Object> payload = restoreContext(configuration);
		// Covers a blank configuration, for which restoreContext returns an empty map, as well as
		// a configuration whose JSON map is empty.
		if (WfUtils.isEmptyForMap(payload)) {
			return null;
		}

		// 是否更新待办状态
		String jsonModel = (String) payload.get("model");
		ToDoInfo model = SerializationUtils.fromJsonString(jsonModel, ToDoInfo.class);
		// Only to-dos in the NEW, DEAL, DELETE or DELETEANDCREATE state go on to be recorded; any
		// other state ends the command here.
		if (!ToDoInfo.State.NEW.equals(model.getState()) && !ToDoInfo.State.DEAL.equals(model.getState())
				&& !ToDoInfo.State.DELETE.equals(model.getState())
				&& !ToDoInfo.State.DELETEANDCREATE.equals(model.getState())) {
			return null;
		}

		String service = (String) payload.get("service");
		String jsonContext = (String) payload.get("context");
		MessageContext ctx = SerializationUtils.fromJsonString(jsonContext, MessageContext.class);

		String separateStorageKey = (String) payload.get("separateStorageKey");
		log.debug("CreateOrUpdateTaskJobFromEntityCmd separateStorageKey: " + separateStorageKey);
		// The flag is put inside the try so the finally block always clears it, and later commands
		// on this thread do not inherit the storage key.
		try {
			// 将存储标识放入线程上下文
			if (NOCODE.equalsIgnoreCase(separateStorageKey)) {
				ThreadTruck.put("separateStorageKey", NOCODE);
			}
			TaskJobEntityManager taskJobEntityManager = (TaskJobEntityManager) commandContext
					.getEntityManagerByEntityNumber(EntityNumberConstant.getTaskJobEntityNumber());
			// Falls back to looking up the manager by class when none is registered under the
			// task-job entity number.
			if (taskJobEntityManager == null) {
				taskJobEntityManager = commandContext
						.getEntityManager(TaskJobEntityManager.class);
			}

			// Retries of a job share one task job by keying on the root job. For example, job 100
			// with no root id keys on 100, and job 101 with root id 100 also keys on 100.
			Long rootJobId = WfUtils.isEmpty(jobEntity.getRootJobId()) ? jobEntity.getId() : jobEntity.getRootJobId();
			log.info("CreateOrUpdateTaskJobFromEntityCmd rootJobId: " + rootJobId);
			TaskJobEntity taskJobEntity = taskJobEntityManager.getTaskJobByRootJobId(rootJobId);
			if (taskJobEntity == null) {
				if (ActivitiEventType.ENTITY_CREATED.getCode().equals(eventType)) {// 创建事件
					insertTaskJob(commandContext, taskJobEntityManager, jobEntity, ctx, model, service, rootJobId,
							null);
				} else if (ActivitiEventType.ENTITY_UPDATED.getCode().equals(eventType)) {// 更新事件
					// An update event with no record yet inserts one that is already settled:
					// DEALSUCCESS when the job succeeded, DEALFAIL otherwise.
					TaskJobEntity.TodoState todoState = (jobEntity.isSuccess() ? TaskJobEntity.TodoState.DEALSUCCESS
							: TaskJobEntity.TodoState.DEALFAIL);
					insertTaskJob(commandContext, taskJobEntityManager, jobEntity, ctx, model, service, rootJobId,
							todoState);
					log.info(
							"CreateOrUpdateTaskJobFromEntityCmd not find taskJobEntity and insert log when updateListener: rootJobId "
									+ rootJobId);
				}
				log.debug("CreateOrUpdateTaskJobFromEntityCmd insert success, rootJobId : " + rootJobId);
			} else {// 插入过
				if (ActivitiEventType.ENTITY_CREATED.getCode().equals(eventType)) {// 创建事件
					// A create event for an existing record, such as a new job in the same root
					// chain, resets its to-do state to UNTREATED.
					taskJobEntity.setTodoState(TaskJobEntity.TodoState.UNTREATED.name());
					taskJobEntityManager.update(taskJobEntity);
				} else if (ActivitiEventType.ENTITY_UPDATED.getCode().equals(eventType)) {// 更新事件
					updateTaskJob(commandContext, taskJobEntityManager, taskJobEntity, jobEntity);
				} else {
					// Any other event code, including the null from the one-argument constructor,
					// gets the same conditional update as an update event.
					updateTaskJob(commandContext, taskJobEntityManager, taskJobEntity, jobEntity);
					log.info(
							"CreateOrUpdateTaskJobFromEntityCmd find taskJobEntity and update log when deleteListener: taskJobId "
									+ taskJobEntity.getId());
				}
				log.info("CreateOrUpdateTaskJobFromEntityCmd update success, taskJobId : " + taskJobEntity.getId());
			}

		} catch (Exception e) {
			// The error is only logged, so the caller never sees a failure from this command.
			log.error("CreateOrUpdateTaskJobFromEntityCmd is error,errorInfo is " + WfUtils.getExceptionStacktrace(e));
			return null;
		} finally {
			// 清除线程上下文中的存储标识
			if (NOCODE.equalsIgnoreCase(separateStorageKey)) {
				ThreadTruck.remove("separateStorageKey");
			}
		}
		return null;
	}

	private void updateTaskJob(CommandContext commandContext, TaskJobEntityManager taskJobEntityManager,
			TaskJobEntity taskJobEntity, JobEntity jobEntity) {
		// Only COMPLETED and ERRORED job states, matched case-insensitively, reach TaskJobUtils.
		// Any other state leaves the task job untouched.
		String jobState = jobEntity.getState();
		// 只更新执行成功和执行失败状态
		if (!((JobStateEnum.COMPLETED.getNumber().equalsIgnoreCase(jobState)
				|| (JobStateEnum.ERRORED.getNumber().equalsIgnoreCase(jobState))))) {
			return;
		}
		TaskJobUtils.updateTaskJob(commandContext, taskJobEntityManager, taskJobEntity, jobEntity);
	}

	private void insertTaskJob(CommandContext commandContext, TaskJobEntityManager taskJobEntityManager,
			JobEntity jobEntity, MessageContext ctx, ToDoInfo model, String service, Long rootJobId,
			TaskJobEntity.TodoState todoState) {
		TaskJobEntity taskJobEntity = taskJobEntityManager.copyFromJobEntity(jobEntity);
		taskJobEntity.setTraceId(RequestContext.get().getTraceId());

		taskJobEntity.setRootJobId(rootJobId);
		if (todoState == null) {
			todoState = TaskJobEntity.TodoState.UNTREATED;
		}
		taskJobEntityManager.packageTaskJobEntity(taskJobEntity, commandContext, ctx, model, service, todoState.name());
		taskJobEntityManager.insert(taskJobEntity);
	}

	/**
	 * Never returns null for a blank configuration; it returns a fresh empty map instead. Any
	 * "_requestContext_" entry is dropped from the parsed map before it is returned.
	 */
	private Map<String, Object> restoreContext(String configuration) {
		Map<String, Object> payload = new HashMap<>();
		if (WfUtils.isEmpty(configuration)) {
			return payload;
		}
		payload = SerializationUtils.fromJsonString(configuration, Map.class);
		if ((WfUtils.isNotEmptyForMap(payload)) && (payload.get("_requestContext_") != null)) {
			payload.remove("_requestContext_");
		}
		return payload;
	}
}
