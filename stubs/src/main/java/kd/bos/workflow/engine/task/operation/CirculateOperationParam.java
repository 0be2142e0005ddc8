// Stand-in for the platform's input of a task operation (CirculateOperationParam).
package kd.bos.workflow.engine.task.operation;

public class CirculateOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;

    /** the users who get the task to read */
    private java.util.List<Long> receiverIds = new java.util.ArrayList<>();

    public java.util.List<Long> getReceiverIds() {
        return receiverIds;
    }

    public void setReceiverIds(java.util.List<Long> receiverIds) {
        this.receiverIds = receiverIds;
    }

    /** the operator's note */
    private String opinion;

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }
}
