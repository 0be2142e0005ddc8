// Stand-in for the workflow engine's task behaviour utilities. The engine's own assignment
// listeners belong to process nodes; business tasks have none, so the dispatch is logged only.
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class TaskBehaviorUtil {

    private static final Log logger = LogFactory.getLog(TaskBehaviorUtil.class);

    public static void dispatchTaskAssignListener(TaskEntity task, Object execution) {
        logger.info("task assigned: " + task.getId());
    }
}
