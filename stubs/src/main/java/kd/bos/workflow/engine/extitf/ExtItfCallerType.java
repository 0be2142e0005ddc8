// Stand-in for the workflow engine's callers of external interfaces.
package kd.bos.workflow.engine.extitf;

public enum ExtItfCallerType {
    TASKOPERATIONPLUGIN, TASKLISTENER
}
