// Stand-in for the host platform: SDK request: run a rule.
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.util.Map;

public class EmrRuleParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private long modelId;
    private long domainId;
    private String ruleNumber;
    private String ruleType;
    private Map<String, Long> ruleExecParam;
    private String triggerType;
    private Long triggerId;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public Map<String, Long> getRuleExecParam() {
        return ruleExecParam;
    }

    public void setRuleExecParam(Map<String, Long> ruleExecParam) {
        this.ruleExecParam = ruleExecParam;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

}
