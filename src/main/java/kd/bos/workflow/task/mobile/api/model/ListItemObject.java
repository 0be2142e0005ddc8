/*
 * Data holder for one item in a workflow list. It adds assigntype, fxtid, activityName, priority,
 * optypeshow and proDefName to the fields inherited from MyListItemObject. Every accessor only
 * reads or writes its own field, with no checks or conversion.
 */
package kd.bos.workflow.task.mobile.api.model;

public class ListItemObject extends MyListItemObject {

    private String assigntype;

    private String fxtid;

    private String activityName;

    private String priority;

    private String optypeshow;

    private String proDefName;

    public String getFxtid() {
        return fxtid;
    }

    public void setFxtid(String fxtid) {
        this.fxtid = fxtid;
    }

    public String getAssigntype() {
        return assigntype;
    }

    public void setAssigntype(String assigntype) {
        this.assigntype = assigntype;
    }

    public String getProDefName() {
        return proDefName;
    }

    public void setProDefName(String proDefName) {
        this.proDefName = proDefName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * priority is a free string with no value check. It is kept apart from the priority filter in
     * GetListParam and is not filled from it here.
     */
    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getOptypeshow() {
        return optypeshow;
    }

    public void setOptypeshow(String optypeshow) {
        this.optypeshow = optypeshow;
    }
}
