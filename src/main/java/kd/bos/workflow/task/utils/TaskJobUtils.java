/*
 * Records the outcome of one task job run on its tracking entity and, for repeated or failed runs,
 * adds a retry log row. updateTaskJob takes the job's success flag to pick the stored state and
 * result text. It bumps the retry counter, copies the current trace id and saves the entity
 * through the supplied manager. It then decides from the new count and the success flag whether to
 * insert a log row, using a manager taken from the command context. getRetryType reads the job
 * handler configuration JSON to decide whether the current user is written as the operator.
 */
package kd.bos.workflow.task.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntity;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntityImpl;
import kd.bos.workflow.task.entity.TaskJobRetryLogEntityManager;

public class TaskJobUtils {
    private static Log logger = LogFactory.getLog(TaskJobUtils.class);

    /** 执行跟踪处理状态*/
    public final static String SUCCESS = "success";

    /**
     * 更新任务执行记录，重试或失败时写入重试日志
     */
    public static void updateTaskJob(CommandContext commandContext, TaskJobEntityManager taskJobEntityManager,
            TaskJobEntity taskJobEntity, JobEntity jobEntity) {
        // The result starts as SUCCESS, so a successful run stores "success" as both the entity's
        // exception message and the log result.
        String result = SUCCESS;
        if (jobEntity.isSuccess()) {
            taskJobEntity.setTodoState(TaskJobEntity.TodoState.DEALSUCCESS.name());
        } else {
            result = jobEntity.getExceptionMessage();
            taskJobEntity.setTodoState(TaskJobEntity.TodoState.DEALFAIL.name());
        }

        // The counter counts every run, including the first, and must change before the check
        // below reads it.
        taskJobEntity.setRetryCount(taskJobEntity.getRetryCount() + 1);
        taskJobEntity.setTraceId(RequestContext.get().getTraceId());
        taskJobEntity.setExceptionMessage(result);
        taskJobEntityManager.update(taskJobEntity);
        // Example: a fresh entity at count 0 that succeeds reaches count 1 and gets no log row;
        // the same entity failing, or any later run at count 2 or more, gets one.
        if (taskJobEntity.getRetryCount() > 1 || !jobEntity.isSuccess()) {
            TaskJobRetryLogEntityManager taskJobRetryLogEntityManager =
                commandContext.getEntityManager(TaskJobRetryLogEntityManager.class);
            TaskJobRetryLogEntity taskJobRetryLogEntity = new TaskJobRetryLogEntityImpl();
            taskJobRetryLogEntity.setChannelLogId(taskJobEntity.getId());
            // The operator is set only when retryType equals "byHand", ignoring case; a null retry
            // type leaves the operator empty.
            if ("byHand".equalsIgnoreCase(getRetryType(jobEntity.getJobHandlerConfiguration()))) {
                taskJobRetryLogEntity.setOperator(new LocaleString(RequestContext.get().getUserName()));
            }
            taskJobRetryLogEntity.setRetryDate(WfUtils.now());
            taskJobRetryLogEntity.setResult(result);
            taskJobRetryLogEntity.setTraceId(RequestContext.get().getTraceId());
            taskJobRetryLogEntityManager.insert(taskJobRetryLogEntity);
        }
    }

    /**
     * Returns null for an empty configuration, an empty parsed map or a missing or null retryType,
     * and otherwise the value's toString.
     */
    private static String getRetryType(String jobHandlerConfiguration) {
        if (WfUtils.isEmpty(jobHandlerConfiguration)) {
            return null;
        }
        Map<String, Object> cfg = (Map<String, Object>) SerializationUtils.fromJsonString(jobHandlerConfiguration, Map.class);
        if (WfUtils.isEmptyForMap(cfg)) {
            return null;
        }
        Object obj = cfg.get("retryType");
        if (WfUtils.isNullObject(obj)) {
            return null;
        }
        return obj.toString();
    }
}
