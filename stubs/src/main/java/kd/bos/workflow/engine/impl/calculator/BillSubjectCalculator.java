// Stand-in for the workflow engine's subject calculator: the subject text of the entity's mapping
// (or of a mapping for any entity) with {businessKey} and {entityNumber} filled in.
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

public class BillSubjectCalculator {

    public ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> models, String businessKey, String entityNumber, TaskEntity task) {
        if (models != null) {
            for (BillSubjectModel model : models) {
                if (model.getSubject() != null && (model.getEntityNumber() == null || model.getEntityNumber().equals(entityNumber))) {
                    return new LocaleString(model.getSubject().replace("{businessKey}", businessKey).replace("{entityNumber}", entityNumber));
                }
            }
        }
        return null;
    }
}
