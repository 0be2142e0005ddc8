// Stand-in for the platform's input of a task operation (UpdateParticipantParam).
package kd.bos.workflow.engine.task.operation;

public class UpdateParticipantParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;
}
