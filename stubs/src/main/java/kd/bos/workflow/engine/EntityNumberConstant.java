// Stand-in for the workflow engine's entity numbers: the entity of the to-do push log.
package kd.bos.workflow.engine;

public class EntityNumberConstant {

    public static String getTaskJobEntityNumber() {
        return "wf_taskjob";
    }
}
