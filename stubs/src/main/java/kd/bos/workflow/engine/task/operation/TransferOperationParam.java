// Stand-in for the platform's input of a task operation (TransferOperationParam).
package kd.bos.workflow.engine.task.operation;

public class TransferOperationParam extends TaskOperationParam {

    private static final long serialVersionUID = 1L;

    /** the user the operator hands the task to */
    private Long transferUserId;

    public Long getTransferUserId() {
        return transferUserId;
    }

    public void setTransferUserId(Long transferUserId) {
        this.transferUserId = transferUserId;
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
