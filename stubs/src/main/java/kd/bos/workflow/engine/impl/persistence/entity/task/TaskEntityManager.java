// Stand-in for the workflow engine's manager of to-do tasks (table t_wf_task) and handled tasks
// (t_wf_hitaskinst): a row's fields are those of the entity's values.
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskEntityManager {

    public static final String TODO = "wf_task";
    public static final String HANDLED = "wf_hitaskinst";

    public static <E extends TaskRowEntity> List<E> find(String entity, QFilter[] filters, Supplier<E> creator) {
        List<Object> params = new ArrayList<>();
        List<E> found = new ArrayList<>();
        for (DynamicObject row : DB.query("select * from " + QueryServiceHelper.table(entity) + QueryServiceHelper.where(filters, params), params.toArray())) {
            E task = creator.get();
            task.load(row);
            found.add(task);
        }
        return found;
    }

    public List<TaskEntity> findByQueryFilters(QFilter[] filters) {
        return find(TODO, filters, TaskEntity::new);
    }

    public TaskEntity findById(Long id) {
        List<TaskEntity> tasks = findByQueryFilters(new QFilter[]{new QFilter("id", "=", id)});
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    /** Inserts the entity's values as a row, giving it a new id when it has none. */
    public static void insert(String entity, TaskRowEntity task) {
        if (task.getId() == null) {
            task.setId(DB.genLongId(QueryServiceHelper.table(entity)));
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : task.getValues().entrySet()) {
            cols.append(cols.length() == 0 ? "" : ", ").append('f').append(e.getKey());
            marks.append(marks.length() == 0 ? "?" : ", ?");
            params.add(e.getValue());
        }
        DB.update("insert into " + QueryServiceHelper.table(entity) + "(" + cols + ") values (" + marks + ")", params.toArray());
    }

    public void insert(TaskEntity task) {
        insert(TODO, task);
    }

    /** Writes the given fields of the to-do task. */
    public void update(TaskEntity task, String... fields) {
        for (String field : fields) {
            DB.update("update t_wf_task set f" + field + " = ? where fid = ?", task.get(field), task.getId());
        }
    }
}
