// Stand-in for the platform's workflow service: hands out the service implementations that the
// module registers (service.<interface>=<implementation>), created with the engine configuration.
package kd.bos.workflow.service;

public interface WorkflowService {

    <T> T getService(Class<T> serviceClass);
}
