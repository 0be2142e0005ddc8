// Stand-in for the workflow model's marker of nodes with a skip condition.
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;

public interface ISupportSkipCondition {

    ConditionalRuleEntity getSkipCondition();
}
