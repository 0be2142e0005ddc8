// Stand-in for the platform's result of one task in a batch operation.
package kd.bos.workflow.engine.task;

public class OperateResult implements java.io.Serializable {

    private String operation;
    private String operateStatus;
    private String msg;
    private Long taskId;
    private String billno;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperateStatus() {
        return operateStatus;
    }

    public void setOperateStatus(String operateStatus) {
        this.operateStatus = operateStatus;
    }

    public String getOperateMsg() {
        return msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public OperateResult() {
    }

    public OperateResult(String operation, String operateStatus, String msg, Long taskId, String billno) {
        this.operation = operation;
        this.operateStatus = operateStatus;
        this.msg = msg;
        this.taskId = taskId;
        this.billno = billno;
    }

    @Override
    public String toString() {
        return operation + ":" + operateStatus + ":" + taskId + ":" + msg;
    }
}
