// Stand-in for the platform's input of a task operation (SuspendOperationParam).
package kd.bos.workflow.engine.task.operation;

public class SuspendOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;

    /** true to suspend the tasks, false to activate them */
    private boolean suspend;

    public boolean isSuspend() {
        return suspend;
    }

    public void setSuspend(boolean suspend) {
        this.suspend = suspend;
    }
}
