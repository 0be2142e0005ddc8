/*
 * Describes one retry-log row: the channel log it belongs to, the operator, the retry time, the
 * result text and the trace id. TaskJobRetryLogEntityManagerImpl inserts these together with the
 * row's id.
 */
package kd.bos.workflow.task.entity;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 渠道待办重试日志（wf_taskjobretrylog）：渠道待办日志每次重试或失败的一行。
 */
public interface TaskJobRetryLogEntity extends Entity {

    Long getChannelLogId();

    void setChannelLogId(Long channelLogId);

    ILocaleString getOperator();

    void setOperator(ILocaleString operator);

    Date getRetryDate();

    void setRetryDate(Date retryDate);

    String getResult();

    void setResult(String result);

    String getTraceId();

    void setTraceId(String traceId);
}
