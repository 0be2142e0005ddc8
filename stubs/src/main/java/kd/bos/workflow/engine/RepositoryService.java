// Stand-in for the workflow engine's repository service: the BPMN model of a deployed process
// definition, read from t_wf_procdef.fmodel, a JSON map {elementId: {"type": "AuditTask",
// "decisionOptions": [{"number", "name", "auditType"}]}}; other types are plain flow elements.
package kd.bos.workflow.engine;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;

public class RepositoryService {

    public static final RepositoryService INSTANCE = new RepositoryService();

    /** The model of the definition; the second argument (a model version) is passed as null by callers. */
    public BpmnModel getBpmnModel(Long processDefinitionId, String version) {
        List<DynamicObject> rows = DB.query("select fmodel from t_wf_procdef where fid = ?", processDefinitionId);
        if (rows.isEmpty() || rows.get(0).getString("fmodel") == null) {
            return null;
        }
        BpmnModel model = new BpmnModel();
        for (Map.Entry<String, Object> entry : JSON.parseObject(rows.get(0).getString("fmodel")).entrySet()) {
            JSONObject json = (JSONObject) entry.getValue();
            FlowElement element = "AuditTask".equals(json.getString("type")) ? json.toJavaObject(AuditTask.class) : new FlowElement();
            element.setId(entry.getKey());
            model.addFlowElement(element);
        }
        return model;
    }
}
