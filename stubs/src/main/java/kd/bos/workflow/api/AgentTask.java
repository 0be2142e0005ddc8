// Stand-in for the workflow API's task as handed to listeners.
package kd.bos.workflow.api;

public interface AgentTask {

    Long getId();
}
