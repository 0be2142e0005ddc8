// Stand-in for the workflow engine's to-do task entity (a row of wf_task) with its identity links
// (rows of wf_participant) and the listener state of the running event.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.ActivitiListener;

public class TaskEntity extends TaskRowEntity implements AgentTask {

    private List<DynamicObject> identityLinks;
    private String eventName;
    private ActivitiListener currentActivitiListener;
    private String executionType;

    /** The participant rows (taskid, userid, type) of the task. */
    public List<DynamicObject> getIdentityLinks() {
        if (identityLinks == null) {
            identityLinks = getId() == null ? new ArrayList<>()
                    : DB.query("select ftaskid as taskid, fuserid as userid, ftype as type from t_wf_participant where ftaskid = ?", getId());
        }
        return identityLinks;
    }

    /** Adds a participant row of the type for each user not linked with that type yet. */
    public void addUserIdentityLinks(List<Long> userIds, String type) {
        for (Long userId : userIds) {
            boolean linked = false;
            for (DynamicObject link : getIdentityLinks()) {
                linked |= link.getLong("userid") == userId && type.equals(link.getString("type"));
            }
            if (linked) {
                continue;
            }
            DB.update("insert into t_wf_participant(fid, ftaskid, fuserid, ftype, fprocessinstanceid, fcreatedate) values (?, ?, ?, ?, ?, now())",
                    DB.genLongId("t_wf_participant"), getId(), userId, type, getProcessInstanceId());
            DynamicObject link = new DynamicObject();
            link.set("taskid", getId());
            link.set("userid", userId);
            link.set("type", type);
            identityLinks.add(link);
        }
    }

    /** Removes the task's participant rows of the type (of one user, or of all when userId is null). */
    public void deleteUserIdentityLinks(Long userId, String type) {
        DB.update("delete from t_wf_participant where ftaskid = ? and ftype = ? and (? is null or fuserid = ?)", getId(), type, userId, userId);
        identityLinks = null;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCurrentActivitiListener(ActivitiListener currentActivitiListener) {
        this.currentActivitiListener = currentActivitiListener;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    /** Business tasks run in no process execution. */
    public Object getExecution() {
        return null;
    }
}
