// Stand-in for the platform's workflow permission checks, answered from the permission items
// granted to users (table t_perm_userperm) and from task participants (t_wf_participant).
package kd.bos.workflow.engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class WfPermUtils {

    /** Permission item of creating tasks through the API. */
    public static final String TASK_NEW_PERM = "wf_task_new";
    /** Permission item of handling tasks that the caller does not take part in. */
    public static final String TASK_HANDLER_PERM = "wf_task_handler";

    public static boolean hasPerm(long userId, String permItem) {
        return !DB.query("select 1 from t_perm_userperm where fuserid = ? and fpermitem = ?", userId, permItem).isEmpty();
    }

    public static boolean hasTaskNewPerm(String scope) {
        return hasPerm(RequestContext.get().getCurrUserId(), TASK_NEW_PERM);
    }

    public static boolean hasTaskHandlerPerm(String scope) {
        return hasPerm(RequestContext.get().getCurrUserId(), TASK_HANDLER_PERM);
    }

    public static boolean hasProcessPerm(String scope, String permItemId) {
        return hasPerm(RequestContext.get().getCurrUserId(), permItemId);
    }

    /** True when the user has a participant row (of any type) on every listed task. */
    public static boolean isTaskParticipant(List<Long> taskIds, Long userId) {
        Set<Long> found = new HashSet<>();
        for (DynamicObject row : DB.query("select ftaskid from t_wf_participant where fuserid = ?", userId)) {
            found.add(row.getLong("ftaskid"));
        }
        return taskIds != null && !taskIds.isEmpty() && found.containsAll(taskIds);
    }

    /** True when the user has a participant row of the type on every listed task. */
    public static boolean isTaskParticipantByType(List<Long> taskIds, Long userId, String type) {
        if (taskIds == null || taskIds.isEmpty() || userId == null) {
            return false;
        }
        Set<Long> found = new HashSet<>();
        for (DynamicObject row : DB.query("select ftaskid from t_wf_participant where fuserid = ? and ftype = ?", userId, type)) {
            found.add(row.getLong("ftaskid"));
        }
        return found.containsAll(taskIds);
    }
}
