/*
 * Inserts retry-log rows; it offers no read or update.
 */
package kd.bos.workflow.task.entity;

/**
 * 渠道待办重试日志（wf_taskjobretrylog）的实体管理器。
 */
public interface TaskJobRetryLogEntityManager {

    void insert(TaskJobRetryLogEntity retryLog);
}
