// Stand-in for the platform's input of an operation on existing tasks: the task ids and the operator.
package kd.bos.workflow.engine.task.operation;

import java.util.ArrayList;
import java.util.List;

public class TaskOperationParam implements TaskOperationInfo, java.io.Serializable {

    private List<Long> taskIds = new ArrayList<>();
    private Long operaterId;

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Long getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }
}
