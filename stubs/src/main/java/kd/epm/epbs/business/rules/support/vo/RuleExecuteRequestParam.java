// Stand-in for the host platform: what to run: one rule, the rules of a category, or a script text.
package kd.epm.epbs.business.rules.support.vo;

import java.io.Serializable;

public class RuleExecuteRequestParam implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum RuleType {
        SINGLE_RULE, CATEGORY_RULE, SCRIPT_CONTENT_RULE
    }

    private final Long modelId;
    private final Long domainId;
    private final Long ruleId;
    private final RuleType ruleType;
    private String content;

    public RuleExecuteRequestParam(Long modelId, Long domainId, Long ruleId, RuleType ruleType) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.ruleId = ruleId;
        this.ruleType = ruleType;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public RuleType getRuleType() {
        return ruleType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
