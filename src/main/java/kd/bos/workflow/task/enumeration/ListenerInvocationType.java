/*
 * Selects which BizTaskListener method BizTaskListenerInvocation calls.
 */
package kd.bos.workflow.task.enumeration;

/**
 * 业务任务监听器的执行时机：处理前、处理中、处理后（命令结束时）。
 */
public enum ListenerInvocationType {
    BEFOREHANDLE,
    HANDLE,
    AFTERHANDLE
}
