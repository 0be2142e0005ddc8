// Stand-in for the workflow engine's configuration switches: rows of t_wf_setting (wf.<name> =
// true/false), else the defaults of a platform that runs workflow with the new task queries.
package kd.bos.workflow.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class WfConfigurationUtil {

    private static boolean get(String name, boolean defaultValue) {
        List<DynamicObject> rows = DB.query("select fvalue from t_wf_setting where fkey = ?", "wf." + name);
        return rows.isEmpty() ? defaultValue : "true".equalsIgnoreCase(rows.get(0).getString("fvalue"));
    }

    public static boolean canRunWorkflow() {
        return get("canRunWorkflow", true);
    }

    public static boolean isNotQueryByNewSql() {
        return get("notQueryByNewSql", false);
    }

    public static boolean isUpdateTaskToParticipantComplete() {
        return get("updateTaskToParticipantComplete", true);
    }

    public static boolean isHiTaskSingleTableQuery() {
        return get("hiTaskSingleTableQuery", true);
    }

    public static boolean isUpdateHiTaskToHiCommentComplete() {
        return get("updateHiTaskToHiCommentComplete", true);
    }

    /** The daily number of batch reminds a user may send: t_wf_setting wf.batchRemindLimit, else 10. */
    public static int getBatchRemindLimit() {
        List<DynamicObject> rows = DB.query("select fvalue from t_wf_setting where fkey = ?", "wf.batchRemindLimit");
        return rows.isEmpty() ? 10 : Integer.parseInt(rows.get(0).getString("fvalue").trim());
    }
}
