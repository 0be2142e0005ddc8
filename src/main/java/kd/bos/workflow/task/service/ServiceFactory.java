/*
 * Hands out one lazily created instance per requested class. IMPLEMENTATIONS maps an interface to
 * its implementing class, and a class not listed there is instantiated itself.
 */
package kd.bos.workflow.task.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.task.service.impl.TaskModelServiceImpl;

/**
 * 模块自身的服务注册：接口取其实现，具体类取其单例。
 */
public class ServiceFactory {

    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        IMPLEMENTATIONS.put(TaskModelService.class, TaskModelServiceImpl.class);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.computeIfAbsent(serviceClass, c -> {
            try {
                // The class needs a public no-argument constructor. A reflection failure becomes
                // an IllegalStateException and nothing is cached, so the next call tries again.
                return IMPLEMENTATIONS.getOrDefault(c, c).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        });
    }
}
