/*
 * Both paths create the listener by reflection from a class name, using its public no-argument
 * constructor.
 */
package kd.bos.workflow.task.listeners.Factory;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.bpmn.model.ActivitiListener;
import kd.bos.workflow.engine.delegate.BaseTaskListener;

/**
 * 按类名创建业务任务监听器；外部接口描述（{"type":"class","value":类名}）取其中的类名。
 */
public class DefaultBizTaskListenerFactory implements BizTaskListenerFactory {

    @Override
    public BaseTaskListener createBizTaskListener(ActivitiListener activitiListener) {
        return instantiate(activitiListener.getImplementation());
    }

    @Override
    public BaseTaskListener createExtItfBizTaskListener(String implementationType, ActivitiListener activitiListener) {
        // The implementation string is parsed as JSON, and its "value" entry is taken as the class
        // name.
        return instantiate(JSON.parseObject(activitiListener.getImplementation()).getString("value"));
    }

    private BaseTaskListener instantiate(String className) {
        try {
            // The name is trimmed so surrounding whitespace does not break the lookup. A class
            // that is not a BaseTaskListener fails the cast with ClassCastException.
            return (BaseTaskListener) Class.forName(className.trim()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task listener " + className, e);
        }
    }
}
