// Stand-in for the workflow model's config utilities: merging listener lists.
package kd.bos.workflow.bpmn.converter.util;

import java.util.List;
import java.util.Objects;

import kd.bos.workflow.bpmn.model.ActivitiListener;

public class ModelConfigUtil {

    /** Appends each listener that the target does not hold yet (same event, implementation, operation and type). */
    public static void addUniqueListeners(List<ActivitiListener> target, List<ActivitiListener> add) {
        if (add == null) {
            return;
        }
        for (ActivitiListener l : add) {
            boolean present = false;
            for (ActivitiListener t : target) {
                present |= Objects.equals(t.getEvent(), l.getEvent()) && Objects.equals(t.getImplementation(), l.getImplementation())
                        && Objects.equals(t.getOperation(), l.getOperation()) && Objects.equals(t.getInvocationType(), l.getInvocationType());
            }
            if (!present) {
                target.add(l);
            }
        }
    }
}
