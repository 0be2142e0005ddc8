// Stand-in for the platform's input of a task operation (UpdateParticipantParam).
package kd.bos.workflow.engine.task.operation;

public class UpdateParticipantParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;

    /** the task's new participants */
    private java.util.List<Long> userIds = new java.util.ArrayList<>();

    public java.util.List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(java.util.List<Long> userIds) {
        this.userIds = userIds;
    }
}
