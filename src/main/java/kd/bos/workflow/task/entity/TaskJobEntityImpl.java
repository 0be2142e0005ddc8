/*
 * Wraps one DynamicObject row of the channel to-do log and exposes its fields through typed
 * getters and setters that read and write the row by column name. The generic get and set reach
 * any field, including ones the interface does not name. The manager turns the row's value map
 * straight into SQL, so every field set here becomes a column in its insert or update.
 */
package kd.bos.workflow.task.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 渠道待办日志实体：wf_taskjob 的一行，值按字段名保存（id, rootjobid, jobhandlertype,
 * jobhandlerconfiguration, entitynumber, entityname, billno, activityname, assigneename,
 * channelnumber, channelname, taskid, interfacetype, todostate, traceid, retrycount,
 * exceptionmessage, createdate, modifydate）。
 */
public class TaskJobEntityImpl implements TaskJobEntity {

    /**
     * The only holder of the values. getRow hands out this same object, so changes made through it
     * and through the setters are seen by both.
     */
    private final DynamicObject row;

    /**
     * An empty row, used for new entries before they are inserted.
     */
    public TaskJobEntityImpl() {
        this(new DynamicObject());
    }

    public TaskJobEntityImpl(DynamicObject row) {
        this.row = row;
    }

    /** The row's values by field name. */
    public DynamicObject getRow() {
        return row;
    }

    public Object get(String field) {
        return row.get(field);
    }

    public void set(String field, Object value) {
        row.set(field, value);
    }

    @Override
    public Long getId() {
        // Checks for null first so an unset id comes back as null, which insert relies on to
        // decide whether to generate one.
        return row.get("id") == null ? null : row.getLong("id");
    }

    @Override
    public void setId(Long id) {
        row.set("id", id);
    }

    @Override
    public Long getRootJobId() {
        // Same null check as getId, so a row without a root job gives null.
        return row.get("rootjobid") == null ? null : row.getLong("rootjobid");
    }

    @Override
    public void setRootJobId(Long rootJobId) {
        row.set("rootjobid", rootJobId);
    }

    @Override
    public String getJobHandlerType() {
        return row.getString("jobhandlertype");
    }

    @Override
    public String getJobHandlerConfiguration() {
        return row.getString("jobhandlerconfiguration");
    }

    @Override
    public String getTodoState() {
        return row.getString("todostate");
    }

    @Override
    public void setTodoState(String todoState) {
        row.set("todostate", todoState);
    }

    @Override
    public void setTraceId(String traceId) {
        row.set("traceid", traceId);
    }

    @Override
    public int getRetryCount() {
        return row.getInt("retrycount");
    }

    @Override
    public void setRetryCount(int retryCount) {
        row.set("retrycount", retryCount);
    }

    @Override
    public void setExceptionMessage(String exceptionMessage) {
        row.set("exceptionmessage", exceptionMessage);
    }
}
