/*
 * Stores task job records and their dead letters. The create and findById overloads that take an
 * entity name are used with DEADLETTER_ENTITY_NAME to reach dead letters. executeJob runs a
 * handler on the job with a given id.
 */
package kd.bos.workflow.task.job.asyncexecutor.entity;

import java.util.function.Consumer;

import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

/**
 * 任务Job记录数据管理：任务Job记录（wf_taskjobrecord）及其死信（wf_taskdeadletterjob）
 */
public interface TaskJobRecordEntityManager {

    /** 死信实体：重试用尽的任务Job记录移到这里，字段相同 */
    String DEADLETTER_ENTITY_NAME = "wf_taskdeadletterjob";

    TaskJobRecordEntity create();

    TaskJobRecordEntity create(String dynObjTypeName);

    void insert(JobEntity job);

    void delete(JobEntity job);

    JobEntity findById(Long id);

    JobEntity findById(String entityName, Long id);

    void executeJob(Long jobId, Consumer<JobEntity> handler);
}
