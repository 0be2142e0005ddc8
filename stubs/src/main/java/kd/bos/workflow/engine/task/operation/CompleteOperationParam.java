// Stand-in for the platform's input of the complete-task operation.
package kd.bos.workflow.engine.task.operation;

import java.util.Map;

public class CompleteOperationParam extends TaskOperationParam {

    private Map<String, Object> variables;
    private String decOptionNumber;
    private String auditMessage;

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getDecOptionNumber() {
        return decOptionNumber;
    }

    public void setDecOptionNumber(String decOptionNumber) {
        this.decOptionNumber = decOptionNumber;
    }

    public String getAuditMessage() {
        return auditMessage;
    }

    public void setAuditMessage(String auditMessage) {
        this.auditMessage = auditMessage;
    }
}
