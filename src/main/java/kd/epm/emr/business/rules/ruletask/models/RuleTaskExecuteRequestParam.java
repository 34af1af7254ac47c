/*
 * Carries the id of the rule task to run, together with a log id drawn from DB.genGlobalLongId
 * when the object is constructed.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.io.Serializable;

import kd.bos.db.DB;

/**
 * 规则集执行请求参数
 */
public class RuleTaskExecuteRequestParam implements Serializable {
    private static final long serialVersionUID = 5251050945597316521L;

    private long ruleTaskId;
    private long ruleTaskLogId;

    public RuleTaskExecuteRequestParam(long ruleTaskId) {
        this.ruleTaskId=ruleTaskId;
        // The log id is fixed at construction and has no setter, so setRuleTaskId changes only the
        // task and keeps the same log id.
        this.ruleTaskLogId= DB.genGlobalLongId();
    }

    public long getRuleTaskLogId() {
        return ruleTaskLogId;
    }

    public long getRuleTaskId() {
        return ruleTaskId;
    }

    public void setRuleTaskId(long ruleTaskId) {
        this.ruleTaskId = ruleTaskId;
    }
}
