// Stand-in for the host platform: one logic (segment) of a rule being edited: scope, expressions, scripts and status.
package kd.epm.epbs.business.rules.models;

import java.util.List;

import kd.epm.epbs.common.enums.RuleStatusEnum.RuleLogicStatusEnum;

public class RuleLogic implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String ruleId;
    private String logicCode;
    private String logicName;
    private String comment;
    private String sequence;
    private RuleOptionProps logicBelong;
    private List<RuleScopeDim> scope = new java.util.ArrayList<>();
    private List<RuleExpressionItem> expressions = new java.util.ArrayList<>();
    private List<RuleScopeDim> commitScope = new java.util.ArrayList<>();
    private List<RuleExpressionItem> commitExpression = new java.util.ArrayList<>();
    private String scopeText;
    private String expressionText;
    private String jsExpression;
    private String commitJsExpression;
    private String scriptExpression;
    private String commitScriptExpression;
    private RuleLogicStatusEnum displayStatus;
    private boolean isEnable;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getLogicCode() {
        return logicCode;
    }

    public void setLogicCode(String logicCode) {
        this.logicCode = logicCode;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public RuleOptionProps getLogicBelong() {
        return logicBelong;
    }

    public void setLogicBelong(RuleOptionProps logicBelong) {
        this.logicBelong = logicBelong;
    }

    public List<RuleScopeDim> getScope() {
        return scope;
    }

    public void setScope(List<RuleScopeDim> scope) {
        this.scope = scope;
    }

    public List<RuleExpressionItem> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<RuleExpressionItem> expressions) {
        this.expressions = expressions;
    }

    public List<RuleScopeDim> getCommitScope() {
        return commitScope;
    }

    public void setCommitScope(List<RuleScopeDim> commitScope) {
        this.commitScope = commitScope;
    }

    public List<RuleExpressionItem> getCommitExpression() {
        return commitExpression;
    }

    public void setCommitExpression(List<RuleExpressionItem> commitExpression) {
        this.commitExpression = commitExpression;
    }

    public String getScopeText() {
        return scopeText;
    }

    public void setScopeText(String scopeText) {
        this.scopeText = scopeText;
    }

    public String getExpressionText() {
        return expressionText;
    }

    public void setExpressionText(String expressionText) {
        this.expressionText = expressionText;
    }

    public String getJsExpression() {
        return jsExpression;
    }

    public void setJsExpression(String jsExpression) {
        this.jsExpression = jsExpression;
    }

    public String getCommitJsExpression() {
        return commitJsExpression;
    }

    public void setCommitJsExpression(String commitJsExpression) {
        this.commitJsExpression = commitJsExpression;
    }

    public String getScriptExpression() {
        return scriptExpression;
    }

    public void setScriptExpression(String scriptExpression) {
        this.scriptExpression = scriptExpression;
    }

    public String getCommitScriptExpression() {
        return commitScriptExpression;
    }

    public void setCommitScriptExpression(String commitScriptExpression) {
        this.commitScriptExpression = commitScriptExpression;
    }

    public RuleLogicStatusEnum getDisplayStatus() {
        return displayStatus;
    }

    public void setDisplayStatus(RuleLogicStatusEnum displayStatus) {
        this.displayStatus = displayStatus;
    }

    public boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }
}
