// Stand-in for the workflow engine's model utilities: what kind of node a task's category names.
package kd.bos.workflow.engine.impl.util;

public class BpmnModelUtil {

    /** A bill task: the node hands the bill to its handler to edit. */
    public static boolean instanceofBillTask(String category) {
        return "BillTask".equalsIgnoreCase(category);
    }

    /** A plain user task, not one of its kinds such as the audit task. */
    public static boolean instanceofUserTaskOnly(String category) {
        return "UserTask".equalsIgnoreCase(category);
    }
}
