/*
 * For each given log id, the command loads the channel to-do log and copies its job-handler
 * configuration JSON into a new map with retryType set. It then creates and schedules a new job
 * with the same handler type and root job id. The created jobs are returned in the order of the
 * input ids. The first id with no log or no configuration throws WFEngineException, which stops
 * the loop.
 */
package kd.bos.workflow.task.cmd.job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.AsyncJobEntityManagerImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.task.entity.TaskJobEntity;
import kd.bos.workflow.task.entity.TaskJobEntityManager;

/**
 * 手工重试渠道待办：为每条日志的根作业新建一个作业（retryType 为 byHand），交给作业执行器执行。
 */
public class RetryTaskJobByIdsCmd implements Command<List<JobEntity>>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This value is written under the configuration key "retryType" of every retry job.
     */
    public static final String RETRY_BY_HAND = "byHand";

    private final List<Long> taskJobIds;

    public RetryTaskJobByIdsCmd(List<Long> taskJobIds) {
        this.taskJobIds = taskJobIds;
    }

    @Override
    public List<JobEntity> execute(CommandContext commandContext) {
        TaskJobEntityManager taskJobEntityManager = InsertTaskJobCmd.getTaskJobEntityManager(commandContext);
        // The cast to AsyncJobEntityManagerImpl gives access to create and schedule for wf_job
        // entities.
        AsyncJobEntityManagerImpl jobEntityManager = (AsyncJobEntityManagerImpl) commandContext.getEntityManagerByEntityNumber("wf_job");
        List<JobEntity> jobs = new ArrayList<>();
        for (Long taskJobId : taskJobIds) {
            TaskJobEntity taskJob = taskJobEntityManager.findById(taskJobId);
            if (taskJob == null || WfUtils.isEmpty(taskJob.getJobHandlerConfiguration())) {
                throw new WFEngineException(String.format(ResManager.loadKDString("渠道待办日志[%s]没有可重试的作业。",
                        "RetryTaskJobByIdsCmd_1", "bos-wf-task"), taskJobId));
            }
            // The parsed JSON is copied into a HashMap of its own, so the put below changes only
            // this copy.
            Map<String, Object> configuration = new HashMap<>(
                    SerializationUtils.fromJsonString(taskJob.getJobHandlerConfiguration(), Map.class));
            // put replaces any retryType that the stored configuration already had.
            configuration.put("retryType", RETRY_BY_HAND);
            JobEntity job = jobEntityManager.create();
            job.setJobHandlerType(taskJob.getJobHandlerType());
            job.setJobHandlerConfiguration(SerializationUtils.toJsonString(configuration));
            // Reusing the root job id keeps the retry tied to the same log, because
            // UpdateTaskJobByRootJobIdCmd finds the log by root job id.
            job.setRootJobId(taskJob.getRootJobId());
            jobEntityManager.schedule(job);
            jobs.add(job);
        }
        return jobs;
    }
}
