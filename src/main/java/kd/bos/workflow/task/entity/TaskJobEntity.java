package kd.bos.workflow.task.entity;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 渠道待办日志（wf_taskjob）：一个根作业一行，记录待办推送的结果。
 */
public interface TaskJobEntity extends Entity {

    /** The to-do states of a log row, stored by name; the same values as ToDoStateEnum. */
    enum TodoState {
        UNTREATED, DEALSUCCESS, DEALFAIL
    }

    Long getRootJobId();

    void setRootJobId(Long rootJobId);

    String getJobHandlerType();

    String getJobHandlerConfiguration();

    String getTodoState();

    void setTodoState(String todoState);

    void setTraceId(String traceId);

    int getRetryCount();

    void setRetryCount(int retryCount);

    void setExceptionMessage(String exceptionMessage);
}
