/*
 * Creates listeners from a model listener definition, either from its implementation directly or
 * from an external-interface description with an implementation type.
 */
package kd.bos.workflow.task.listeners.Factory;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.BaseTaskListener;

/**
 * 业务任务监听器工厂
 */
public interface BizTaskListenerFactory {

    BaseTaskListener createBizTaskListener(ActivitiListener activitiListener);

    BaseTaskListener createExtItfBizTaskListener(String implementationType, ActivitiListener activitiListener);
}
