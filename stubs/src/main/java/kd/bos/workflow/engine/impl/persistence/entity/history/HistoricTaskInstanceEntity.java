// Stand-in for the workflow engine's handled task entity (a row of wf_hitaskinst).
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskRowEntity;

public class HistoricTaskInstanceEntity extends TaskRowEntity {
}
