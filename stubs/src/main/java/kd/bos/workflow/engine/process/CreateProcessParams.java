// Stand-in for the platform's input of the create-process API; multi-language fields are LocaleStrings.
package kd.bos.workflow.engine.process;

import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.task.BizType;

public class CreateProcessParams implements java.io.Serializable {

    private Long processId;
    private LocaleString name;
    private LocaleString subject;
    private String activityId;
    private LocaleString activityName;
    private Long taskId;
    private LocaleString presentAssignee;
    private String suspensionState;
    private Long operaterId;
    private String resourceId;
    private String source;
    private LocaleString sourceName;
    private String url;
    private BizType bizType;
    private Date endTime;
    private String endType;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getSubject() {
        return subject;
    }

    public void setSubject(LocaleString subject) {
        this.subject = subject;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public LocaleString getActivityName() {
        return activityName;
    }

    public void setActivityName(LocaleString activityName) {
        this.activityName = activityName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public LocaleString getPresentAssignee() {
        return presentAssignee;
    }

    public void setPresentAssignee(LocaleString presentAssignee) {
        this.presentAssignee = presentAssignee;
    }

    public String getSuspensionState() {
        return suspensionState;
    }

    public void setSuspensionState(String suspensionState) {
        this.suspensionState = suspensionState;
    }

    public Long getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public LocaleString getSourceName() {
        return sourceName;
    }

    public void setSourceName(LocaleString sourceName) {
        this.sourceName = sourceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BizType getBizType() {
        return bizType;
    }

    public void setBizType(BizType bizType) {
        this.bizType = bizType;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    /** A process is active when its suspension state says so. */
    public boolean isActive() {
        return "active".equalsIgnoreCase(suspensionState);
    }
}
