// Stand-in for the workflow engine's base type of task listeners.
package kd.bos.workflow.engine.delegate;

public interface BaseTaskListener {
}
