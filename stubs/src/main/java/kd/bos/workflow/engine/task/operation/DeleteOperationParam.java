// Stand-in for the platform's input of a task operation (DeleteOperationParam).
package kd.bos.workflow.engine.task.operation;

public class DeleteOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;
}
