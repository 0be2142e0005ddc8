// Stand-in for the workflow engine's task helper: ends a to-do task into the handled table, or
// deletes a task (to-do or handled) with its participants and open to-dos.
package kd.bos.workflow.engine.impl.util;

import java.util.Date;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskRowEntity;

public class TaskHelper {

    private static final Log logger = LogFactory.getLog(TaskHelper.class);

    /** Moves the to-do task to wf_hitaskinst with the end values (endtime, auditnumber, deletereason, ...). */
    public HistoricTaskInstanceEntity moveToHistory(TaskEntity task, Map<String, Object> endValues) {
        HistoricTaskInstanceEntity handled = new HistoricTaskInstanceEntity();
        handled.getValues().putAll(task.getValues());
        handled.set("endtime", new Date());
        handled.getValues().putAll(endValues);
        TaskEntityManager.insert(TaskEntityManager.HANDLED, handled);
        DB.update("delete from t_wf_task where fid = ?", task.getId());
        return handled;
    }

    /** Deletes the task's row; cascade also deletes its participants; the open to-dos end as delete (pushed while the task is there). */
    public void deleteTaskEntity(TaskRowEntity task, String deleteReason, boolean cascade, boolean fireEvents) {
        Context.getProcessEngineConfiguration().getMessageService().dealToDo(task.getId(), null, "delete");
        String table = task instanceof HistoricTaskInstanceEntity ? "t_wf_hitaskinst" : "t_wf_task";
        DB.update("delete from " + table + " where fid = ?", task.getId());
        if (cascade) {
            DB.update("delete from t_wf_participant where ftaskid = ?", task.getId());
        }
        logger.info("task " + task.getId() + " deleted: " + deleteReason);
    }
}
