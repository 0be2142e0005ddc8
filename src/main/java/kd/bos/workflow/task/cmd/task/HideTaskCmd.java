/*
 * Hides tasks by setting the hidden column to '1' in both the current-task and history-task
 * entities, with one update per entity. Ids that match no row update nothing.
 */
package kd.bos.workflow.task.cmd.task;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 隐藏任务：任务（待办或已办）不再出现在任务中心列表中；不存在的任务ID忽略。
 */
public class HideTaskCmd implements Command<Void> {

    /**
     * The ids to hide. A null or empty list makes execute do nothing.
     */
    private final List<Long> taskIds;

    public HideTaskCmd(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmptyForCollection(taskIds)) {
            return null;
        }
        for (String entity : new String[] {"wf_task", "wf_hitaskinst"}) {
            // A fresh list for each entity, so the second statement's bound values are not
            // appended after the first's.
            List<Object> params = new ArrayList<>();
            String where = QueryServiceHelper.where(new QFilter[] {new QFilter("id", "in", taskIds)}, params);
            DB.execute(DBRoute.workflow, "update " + QueryServiceHelper.table(entity) + " set fhidden = '1'" + where, params.toArray());
        }
        return null;
    }
}
