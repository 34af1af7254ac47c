// Stand-in for the host platform: one item of a rule expression: its business model and factors.
package kd.epm.epbs.business.rules.models;

import java.util.List;

public class RuleExpressionItem implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String value;
    private RuleExpressionModel model;
    private List<RuleFactor> ruleFactors = new java.util.ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public RuleExpressionModel getModel() {
        return model;
    }

    public void setModel(RuleExpressionModel model) {
        this.model = model;
    }

    public List<RuleFactor> getRuleFactors() {
        return ruleFactors;
    }

    public void setRuleFactors(List<RuleFactor> ruleFactors) {
        this.ruleFactors = ruleFactors;
    }
}
