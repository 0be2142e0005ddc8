// Stand-in for the platform's input of the delete-process API.
package kd.bos.workflow.engine.process;

public class DeleteProcessParams implements java.io.Serializable {

    private Long processId;
    private Long operaterId;
    private String deleteReason;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getOperaterId() {
        return operaterId;
    }

    public void setOperaterId(Long operaterId) {
        this.operaterId = operaterId;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }
}
