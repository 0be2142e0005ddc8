/*
 * Plain field holder for one retry-log row. Nothing is validated, and the id stays null until the
 * manager's insert assigns one.
 */
package kd.bos.workflow.task.entity;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

public class TaskJobRetryLogEntityImpl implements TaskJobRetryLogEntity {

    /**
     * Null until TaskJobRetryLogEntityManagerImpl.insert generates a value, unless a caller sets
     * one first.
     */
    private Long id;
    /**
     * The id of the wf_taskjob log row this retry belongs to, written to fchannellogid.
     */
    private Long channelLogId;
    /**
     * Bound to foperator as the ILocaleString object itself.
     */
    private ILocaleString operator;
    /**
     * Written to fretrydate; it is not filled in automatically.
     */
    private Date retryDate;
    private String result;
    private String traceId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getChannelLogId() {
        return channelLogId;
    }

    @Override
    public void setChannelLogId(Long channelLogId) {
        this.channelLogId = channelLogId;
    }

    @Override
    public ILocaleString getOperator() {
        return operator;
    }

    @Override
    public void setOperator(ILocaleString operator) {
        this.operator = operator;
    }

    @Override
    public Date getRetryDate() {
        return retryDate;
    }

    @Override
    public void setRetryDate(Date retryDate) {
        this.retryDate = retryDate;
    }

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
