/*
 * Names the task operations, each paired with a lowercase string value.
 */
package kd.bos.workflow.task.enumeration;

/**
 * 任务操作。getValue() 也是任务模型中监听器配置的事件名。
 */
public enum TaskOperation {
    CREATE("create"),
    ASSIGN("assign"),
    COMPLETE("complete"),
    DELETE("delete"),
    CLOSE("close"),
    TRANSFER("transfer"),
    CIRCULATE("circulate"),
    SUSPEND("suspend"),
    ACTIVATE("activate");

    /**
     * The lowercase form of the constant's name; for example, COMPLETE has "complete".
     */
    private final String value;

    TaskOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
