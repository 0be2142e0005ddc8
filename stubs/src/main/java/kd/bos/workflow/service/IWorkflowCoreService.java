// Stand-in for the platform's workflow core service: hands out the service implementations that the
// module registers, like WorkflowService.
package kd.bos.workflow.service;

public interface IWorkflowCoreService {

    <T> T getService(Class<T> serviceClass);
}
