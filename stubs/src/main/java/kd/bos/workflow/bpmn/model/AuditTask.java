// Stand-in for the workflow model's audit (approval) node: a task with its decision options.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class AuditTask extends Task {

    private List<DecisionOption> decisionOptions = new ArrayList<>();

    public List<DecisionOption> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOption> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
