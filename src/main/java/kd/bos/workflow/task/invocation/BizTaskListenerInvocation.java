/*
 * Wraps one listener call as a DelegateInvocation. The constructor captures the listener, event
 * name, task, invocation type and params, and invoke passes them to the listener method that
 * matches the type.
 */
package kd.bos.workflow.task.invocation;

import java.util.Map;

import kd.bos.workflow.engine.impl.delegate.DelegateInvocation;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.task.enumeration.ListenerInvocationType;
import kd.bos.workflow.task.listeners.BizTaskListener;

/**
 * 按执行时机调用业务任务监听器的对应方法。
 */
public class BizTaskListenerInvocation extends DelegateInvocation {

    private final BizTaskListener listener;
    private final String eventName;
    private final TaskEntity taskEntity;
    private final ListenerInvocationType invocationType;
    private final Map<String, Object> params;

    public BizTaskListenerInvocation(BizTaskListener listener, String eventName, TaskEntity taskEntity,
            ListenerInvocationType invocationType, Map<String, Object> params) {
        this.listener = listener;
        this.eventName = eventName;
        this.taskEntity = taskEntity;
        this.invocationType = invocationType;
        this.params = params;
    }

    @Override
    protected void invoke() {
        // AFTERHANDLE reaches afterHandleTask through the default branch. A null type makes the
        // switch throw NullPointerException.
        switch (invocationType) {
            case BEFOREHANDLE:
                // The TaskEntity is passed as the AgentTask parameter the listener methods
                // declare.
                listener.beforeHandleTask(taskEntity, eventName, params);
                break;
            case HANDLE:
                listener.handleTask(taskEntity, eventName, params);
                break;
            default:
                listener.afterHandleTask(taskEntity, eventName, params);
        }
    }
}
