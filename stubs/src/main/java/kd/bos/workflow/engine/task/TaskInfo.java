// Stand-in for the platform's read view of a task.
package kd.bos.workflow.engine.task;

public interface TaskInfo extends TaskOperateResult {

    Long getId();

    String getTaskDefinitionKey();

    Long getProcessDefinitionId();

    String getBillNo();

    String getCategory();

    boolean isBizTask();

    /** The node's control settings (JSON), e.g. dataSignedVerify. */
    String getControl();

    /** Batch handling of the node, "x-y"; "0" first forbids it. */
    String getBatchOp();

    String getProcessType();

    String getUrl();

    String getMobileUrl();
}
