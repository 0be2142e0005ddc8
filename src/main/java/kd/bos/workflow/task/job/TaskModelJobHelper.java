/*
 * Turns a batch of business tasks into one compensation job record. The task ids, the current user
 * and the completion variables go into a JSON config. The record is inserted through the command
 * context's manager and then sent to MQ for TaskJobConsumer. It must run inside a command context,
 * because the manager comes from Context.getCommandContext().
 */
package kd.bos.workflow.task.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntity;
import kd.bos.workflow.task.job.asyncexecutor.entity.TaskJobRecordEntityManager;
import kd.bos.workflow.task.job.asyncexecutor.util.TaskJobUtil;

/**
 * 任务模型Job：规划业务任务处理后的补偿Job（一批任务一条任务Job记录），记录后派发执行
 */
public class TaskModelJobHelper {

    /** 业务任务补偿：以补偿方式再完成这些任务（CompleteBizTaskCmd） */
    public static final String BIZTASK_COMPENSATION = "bizTaskCompensation";

    public static TaskModelJobHelper create() {
        return new TaskModelJobHelper();
    }

    /**
     * 配置：taskIds（任务id）、userId（当前处理人）、variables（完成时的变量）
     */
    public void planBatchCompensationBizTaskJob(List<TaskEntity> taskEntities, Map<String, Object> variables) {
        // A null or empty list plans no job.
        if (taskEntities == null || taskEntities.isEmpty()) {
            return;
        }
        List<Long> taskIds = new ArrayList<>(taskEntities.size());
        for (TaskEntity task : taskEntities) {
            taskIds.add(task.getId());
        }
        // The ordered JSONObject keeps keys in insertion order, so the config reads taskIds, then
        // userId, then variables.
        JSONObject config = new JSONObject(true);
        config.put("taskIds", taskIds);
        config.put("userId", RequestContext.get().getCurrUserId());
        config.put("variables", variables);
        TaskJobRecordEntityManager manager = Context.getCommandContext().getEntityManager(TaskJobRecordEntityManager.class);
        TaskJobRecordEntity job = manager.create();
        job.setJobHandlerType(BIZTASK_COMPENSATION);
        job.setJobHandlerConfiguration(config.toJSONString());
        // The business key and taskid come only from the first task; for example, tasks 101 and
        // 102 give taskid 101.
        job.setBusinessKey(taskEntities.get(0).getBusinessKey());
        job.getValues().put("taskid", taskIds.get(0));
        manager.insert(job);
        // Dispatched after the insert, so the consumer can load the record by its id.
        TaskJobUtil.sendJobToMQ(job);
    }
}
