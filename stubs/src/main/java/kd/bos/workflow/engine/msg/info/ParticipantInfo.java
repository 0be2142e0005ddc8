// Stand-in for the platform's participant of a task request.
package kd.bos.workflow.engine.msg.info;

public class ParticipantInfo implements java.io.Serializable {

    private Long userId;
    private String userName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
