// Stand-in for the platform's service factory. WorkflowService (and IWorkflowCoreService) answers with the module's
// registered implementation of the interface, one instance each, created with the engine
// configuration; an interface nothing registers gives null.
package kd.bos.workflow.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.boot.ModuleRegistry;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.service.IWorkflowCoreService;
import kd.bos.workflow.service.WorkflowService;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private static final WorkflowServices WORKFLOW_SERVICE = new WorkflowServices();

    /** WorkflowService and IWorkflowCoreService: the registered implementations. */
    private static class WorkflowServices implements WorkflowService, IWorkflowCoreService {
        @Override
        public <T> T getService(Class<T> serviceClass) {
            return ServiceFactory.getService(serviceClass);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == WorkflowService.class || serviceClass == IWorkflowCoreService.class) {
            return (T) WORKFLOW_SERVICE;
        }
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            String impl = ModuleRegistry.get("service." + serviceClass.getName());
            if (impl == null) {
                return null;
            }
            service = ModuleRegistry.create(impl, ProcessEngineConfigurationImpl.getInstance());
            SERVICES.put(serviceClass, service);
        }
        return (T) service;
    }
}
