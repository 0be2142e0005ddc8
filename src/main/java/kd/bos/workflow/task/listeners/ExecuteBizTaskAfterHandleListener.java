/*
 * Defers listener execution to the closing of a command context. The constructor captures the
 * task, event name, invocation type and params. On closing, the business task listeners run
 * through BizTaskListenerExecuteHelper with those values.
 */
package kd.bos.workflow.task.listeners;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.task.enumeration.ListenerInvocationType;

/**
 * 命令上下文关闭时执行业务任务的处理后监听器。
 */
public class ExecuteBizTaskAfterHandleListener implements CommandContextCloseListener {

    /**
     * Used only as the label in toString; for example, aim "after" and task id 5 give "after[5]".
     */
    private final String aim;
    private final TaskEntity taskEntity;
    private final String eventName;
    private final ListenerInvocationType invocationType;
    private final Map<String, Object> params;

    public ExecuteBizTaskAfterHandleListener(String aim, TaskEntity taskEntity, String eventName,
            ListenerInvocationType invocationType, Map<String, Object> params) {
        this.aim = aim;
        this.taskEntity = taskEntity;
        this.eventName = eventName;
        this.invocationType = invocationType;
        this.params = params;
    }

    @Override
    public void closing(CommandContext commandContext) {
        // A fresh helper is created on each close, with the values captured at construction.
        BizTaskListenerExecuteHelper.create().executeBizTaskListeners(taskEntity, eventName, invocationType, params);
    }

    @Override
    public String toString() {
        return aim + "[" + taskEntity.getId() + "]";
    }
}
