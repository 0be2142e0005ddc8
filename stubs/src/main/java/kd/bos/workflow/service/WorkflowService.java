// Stand-in for the platform's workflow service: hands out the service implementations that the
// module registers (service.<interface>=<implementation>), created with the engine configuration.
package kd.bos.workflow.service;

public interface WorkflowService {

    <T> T getService(Class<T> serviceClass);

    /** The engine's task service (kd.bos.workflow.engine.impl.TaskServiceImpl). */
    default kd.bos.workflow.engine.TaskService getTaskService() {
        return kd.bos.workflow.engine.impl.TaskServiceImpl.INSTANCE;
    }

    /** The engine's repository service: BPMN models of the deployed process definitions. */
    default kd.bos.workflow.engine.RepositoryService getRepositoryService() {
        return kd.bos.workflow.engine.RepositoryService.INSTANCE;
    }
}
