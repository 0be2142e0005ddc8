/*
 * Each of the three hooks has an empty default, so an implementation overrides only the stages it
 * needs. BizTaskListenerInvocation chooses the hook from ListenerInvocationType.
 */
package kd.bos.workflow.task.listeners;

import java.util.Map;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.delegate.BaseTaskListener;

/**
 * 业务任务监听器：处理前、处理中、处理后（命令结束时）各一个方法，按需实现。
 */
public interface BizTaskListener extends BaseTaskListener {

    default void beforeHandleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
    }

    default void handleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
    }

    default void afterHandleTask(AgentTask agentTask, String eventName, Map<String, Object> params) {
    }
}
