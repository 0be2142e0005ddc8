// Stand-in for the workflow engine's process assistant utilities: the task marks (priorities) a
// user can filter by, rows of t_wf_taskmark (value, name) keyed by value.
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;

public class ProcessAssistantUtil {

    public static Map<Object, DynamicObject> getMarkValueMap() {
        Map<Object, DynamicObject> marks = new LinkedHashMap<>();
        for (DynamicObject row : DB.query("select fvalue as \"value\", fname as \"name\" from t_wf_taskmark order by fseq")) {
            marks.put(row.getString("value"), row);
        }
        return marks;
    }
}
