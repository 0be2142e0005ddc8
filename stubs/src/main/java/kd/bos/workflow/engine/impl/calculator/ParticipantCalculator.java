// Stand-in for the workflow engine's participant calculator: an entry of type user names a user
// id, an entry of type starter stands for the task's starter.
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class ParticipantCalculator {

    public List<Long> getUserIds(String businessKey, TaskEntity task, List<ParticipantModelEntityImpl> participants, Map<String, Object> params) {
        List<Long> userIds = new ArrayList<>();
        for (ParticipantModelEntityImpl p : participants == null ? new ArrayList<ParticipantModelEntityImpl>() : participants) {
            Long userId = "starter".equals(p.getType()) ? (task == null ? null : task.getStarterId())
                    : "user".equals(p.getType()) ? Long.valueOf(p.getValue().trim()) : null;
            if (userId != null && !userIds.contains(userId)) {
                userIds.add(userId);
            }
        }
        return userIds;
    }
}
