// Stand-in for the platform's input of a task operation (TransferOperationParam).
package kd.bos.workflow.engine.task.operation;

public class TransferOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;
}
