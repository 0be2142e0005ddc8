// Stand-in for the workflow model's participant setting.
package kd.bos.workflow.bpmn.model;

import java.util.*;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class ParticipatantModel {

    private List<ParticipantModelEntityImpl> participant = new ArrayList<>();

    public List<ParticipantModelEntityImpl> getParticipant() {
        return participant;
    }

    public void setParticipant(List<ParticipantModelEntityImpl> participant) {
        this.participant = participant;
    }

}
