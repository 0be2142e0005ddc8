// Stand-in for the workflow model's node message: whether to notify, the receivers, title and content; type in (on entering, create) or out (on leaving).
package kd.bos.workflow.bpmn.model;

import java.util.*;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class MessageSendModel {

    private String type;
    private boolean notify;
    private List<ParticipantModelEntityImpl> receiver = new ArrayList<>();
    private String title;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public List<ParticipantModelEntityImpl> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<ParticipantModelEntityImpl> receiver) {
        this.receiver = receiver;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
