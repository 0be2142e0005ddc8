// Stand-in for the workflow engine's task utilities: business tasks are those an outside system
// sent, so they carry a source; the engine's own process tasks have none.
package kd.bos.workflow.engine.task;

public class TaskUtils {

    public static boolean isBizTask(String source) {
        return source != null && !source.trim().isEmpty();
    }
}
