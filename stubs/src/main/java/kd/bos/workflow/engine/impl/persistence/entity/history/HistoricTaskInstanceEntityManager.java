// Stand-in for the workflow engine's manager of handled tasks (table t_wf_hitaskinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;

public class HistoricTaskInstanceEntityManager {

    public List<HistoricTaskInstanceEntity> findByQueryFilters(QFilter[] filters) {
        return TaskEntityManager.find(TaskEntityManager.HANDLED, filters, HistoricTaskInstanceEntity::new);
    }
}
