// Stand-in for the workflow engine's message service: a to-do is a row per task and participant
// in t_wf_todo, pushed to the to-do channels too (AsyncToDoJobHandler); a node message is kept in t_wf_nodemessage so a run can show what was sent.
package kd.bos.workflow.engine.msg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.msg.info.ToDoInfo;

public class MessageService {

    /** Pushes the task's to-do to each of its participants that has none yet, and to the to-do channels. */
    public void createToDo(Long taskId) {
        List<DynamicObject> rows = DB.query("select fuserid from t_wf_participant where ftaskid = ? and ftype = 'participant'"
                + " and fuserid not in (select fuserid from t_wf_todo where ftaskid = ? and fstate = 'todo')", taskId, taskId);
        for (DynamicObject row : rows) {
            DB.update("insert into t_wf_todo(fid, ftaskid, fuserid, fstate, fcreatedate) values (?, ?, ?, 'todo', now())",
                    DB.genLongId("t_wf_todo"), taskId, row.getLong("fuserid"));
        }
        if (!rows.isEmpty()) {
            AsyncToDoJobHandler.push(taskId, ToDoInfo.State.NEW);
        }
    }

    /** Ends the task's open to-dos (of one user, or of all when userId is null) with the state, and pushes that to the to-do channels. */
    public int dealToDo(Long taskId, Long userId, String state) {
        int count = DB.update("update t_wf_todo set fstate = ? where ftaskid = ? and fstate = 'todo' and (? is null or fuserid = ?)", state, taskId, userId, userId);
        if (count > 0) {
            AsyncToDoJobHandler.push(taskId, "delete".equals(state) ? ToDoInfo.State.DELETE : ToDoInfo.State.DEAL);
        }
        return count;
    }

    /** Sends the node messages of the task's model to their receivers (kept in t_wf_nodemessage). */
    public void sendMessageForNode(TaskEntity task, String modelNumber, List<MessageSendModel> models, String eventName) {
        for (MessageSendModel model : models) {
            for (Long userId : Context.getProcessEngineConfiguration().getParticipantCalculator().getUserIds(task.getBusinessKey(), task, model.getReceiver(), null)) {
                DB.update("insert into t_wf_nodemessage(fid, ftaskid, fmodelnumber, fevent, freceiverid, ftitle, fcontent, fcreatedate) values (?, ?, ?, ?, ?, ?, ?, now())",
                        DB.genLongId("t_wf_nodemessage"), task.getId(), modelNumber, eventName, userId, model.getTitle(), model.getContent());
            }
        }
    }
}
