// Stand-in for the workflow engine's to-do message: what is pushed to a to-do channel (the kind of
// push, the task, its title and receivers). Carried as JSON in an async-todo job's configuration.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class ToDoInfo {

    /** The kind of push: a new to-do, a handled one, a deleted one, or a deleted one made anew. */
    public enum State {
        NEW, DEAL, DELETE, DELETEANDCREATE
    }

    private State state;
    private Long taskId;
    private String title;
    private List<Long> userIds;

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
