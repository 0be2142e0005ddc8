package kd.bos.workflow.task.service;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 渠道待办日志服务：记录待办推送作业（wf_taskjob）及其重试。
 */
public interface MessageLogService {

    /** Records or refreshes the to-do log row of a job for a job created/updated event. */
    void createOrUpdateTaskJobFromEntity(Entity entity, String eventType);

    /** Pushes the to-dos of the log rows again; returns the new jobs. */
    <T extends Entity> List<T> retryTaskJobByIds(List<Long> taskJobIds);

    /** The log rows of the ids, with the comma-separated fields loaded. */
    <T extends Entity> List<T> getTaskJobsByIds(List<Long> ids, String fields);

    void insertTaskJob(MessageContext ctx, ToDoInfo model, String channelNumber, String todoState);

    void updateTaskJobByRootJobId(Long rootJobId, Entity jobEntity);
}
