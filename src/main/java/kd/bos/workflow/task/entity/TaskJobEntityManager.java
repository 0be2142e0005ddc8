package kd.bos.workflow.task.entity;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

/**
 * 渠道待办日志（wf_taskjob）的实体管理器。
 */
public interface TaskJobEntityManager {

    TaskJobEntity create();

    TaskJobEntity findById(Long id);

    /** The rows of the ids with the comma-separated fields (all fields when blank). */
    List<TaskJobEntity> findByIds(List<Long> ids, String fields);

    /** The row of the root job, the newest when several share it; null when none. */
    TaskJobEntity getTaskJobByRootJobId(Long rootJobId);

    /** A new, unsaved row holding the job's handler type and configuration. */
    TaskJobEntity copyFromJobEntity(JobEntity jobEntity);

    /** Fills the to-do columns from the message context, the to-do and the channel. */
    void packageTaskJobEntity(TaskJobEntity taskJobEntity, CommandContext commandContext, MessageContext ctx,
            ToDoInfo model, String channelNumber, String todoState);

    void insert(TaskJobEntity taskJobEntity);

    void update(TaskJobEntity taskJobEntity);
}
