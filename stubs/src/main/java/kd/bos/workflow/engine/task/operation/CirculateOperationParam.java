// Stand-in for the platform's input of a task operation (CirculateOperationParam).
package kd.bos.workflow.engine.task.operation;

public class CirculateOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;
}
