/*
 * A JobEntityImpl over the given entity type, so one class serves both task job records and their
 * dead letters.
 */
package kd.bos.workflow.task.job.asyncexecutor.entity;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityImpl;

/**
 * 任务Job记录
 */
public class TaskJobRecordEntityImpl extends JobEntityImpl implements TaskJobRecordEntity {

    public TaskJobRecordEntityImpl(String dynObjTypeName) {
        super(dynObjTypeName);
    }
}
