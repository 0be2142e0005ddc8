// Stand-in for the workflow engine's process model types.
package kd.bos.workflow.engine.impl.persistence.entity.design;

public enum ModelType {
    BizFlow, AuditFlow, NoCodeFlow
}
