package kd.bos.workflow.task.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.task.TaskOperateResult;
import kd.bos.workflow.engine.task.operation.TaskOperationInfo;
import kd.bos.workflow.task.listeners.BizTaskListener;

/**
 * A listener class that task models of the tests configure: records its handle calls and fails after handling.
 * As a model's create plugin it records the model number instead of creating a task.
 */
public class RecordingListener implements BizTaskListener {

    static final List<String> CALLS = new ArrayList<>();

    @Override
    public void handleTask(AgentTask task, String eventName, Map<String, Object> params) {
        CALLS.add(eventName + ":" + task.getId());
    }

    @Override
    public void afterHandleTask(AgentTask task, String eventName, Map<String, Object> params) {
        throw new IllegalStateException("listener refuses " + eventName);
    }

    public TaskOperateResult executeTaskOperation(TaskOperationInfo info) {
        CALLS.add("create:" + ((TaskEntityInfo) info).getNumber());
        return null;
    }
}
