// Stand-in for the workflow engine's conditional rule (only held).
package kd.bos.workflow.engine.impl.persistence.entity.management;

public class ConditionalRuleEntity {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

}
