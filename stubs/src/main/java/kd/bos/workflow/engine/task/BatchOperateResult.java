// Stand-in for the platform's result of a batch task operation: counts, one result per task and a message.
package kd.bos.workflow.engine.task;

import java.util.ArrayList;
import java.util.List;

public class BatchOperateResult implements TaskOperateResult, java.io.Serializable {

    private int sucessCount;
    private int failedCount;
    private String validateMsg;
    private List<OperateResult> operateResults = new ArrayList<>();

    /** Successful when no task failed. */
    public boolean isSuccess() {
        return failedCount == 0;
    }

    public int getSucessCount() {
        return sucessCount;
    }

    public void setSucessCount(int sucessCount) {
        this.sucessCount = sucessCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public String getValidateMsg() {
        return validateMsg;
    }

    public void setValidateMsg(String validateMsg) {
        this.validateMsg = validateMsg;
    }

    public List<OperateResult> getOperateResults() {
        return operateResults;
    }

    public void setOperateResults(List<OperateResult> operateResults) {
        this.operateResults = operateResults;
    }

    @Override
    public String toString() {
        return "BatchOperateResult{sucessCount=" + sucessCount + ", failedCount=" + failedCount + ", validateMsg=" + validateMsg
                + ", operateResults=" + operateResults + "}";
    }
}
