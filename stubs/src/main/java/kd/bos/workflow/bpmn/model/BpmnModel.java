// Stand-in for the workflow model of a process definition: its flow elements by id.
package kd.bos.workflow.bpmn.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class BpmnModel {

    private final Map<String, FlowElement> flowElements = new LinkedHashMap<>();

    public void addFlowElement(FlowElement element) {
        flowElements.put(element.getId(), element);
    }

    public FlowElement getFlowElement(String id) {
        return flowElements.get(id);
    }
}
