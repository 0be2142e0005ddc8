// Stand-in for the platform's input of the update-process API.
package kd.bos.workflow.engine.process;

public class UpdateProcessParams implements java.io.Serializable {

    private Long processId;
    private Long operaterId;
    private String subject;
    private String activityId;
    private String activityName;
    private String presentAssignee;
    private String suspensionState;
    private java.util.Date endTime;
    private String endType;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getPresentAssignee() {
        return presentAssignee;
    }

    public void setPresentAssignee(String presentAssignee) {
        this.presentAssignee = presentAssignee;
    }

    public String getSuspensionState() {
        return suspensionState;
    }

    public void setSuspensionState(String suspensionState) {
        this.suspensionState = suspensionState;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }
}
