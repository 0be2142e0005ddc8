// Stand-in for the workflow engine's conditional rule (only held).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ConditionalRuleEntity {
}
