package kd.bos.workflow.task.job.asyncexecutor.entity;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 任务Job记录：wf_taskjobrecord的一行，或其死信（wf_taskdeadletterjob）
 */
public interface TaskJobRecordEntity extends JobEntity {
}
