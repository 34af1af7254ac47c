/*
 * Bundles what one derivation run needs into a single object passed around together: the rule page
 * settings, the model and rule ids, the rule object and the common execution parameters. All
 * fields are final and set once in the constructor, with getters only.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;

public class DerivationExecuteParameter {


    private final DerivationRulePageVO derivationRulePageVO;

    private final long modelId;

    private final long ruleId;

    private final Rule ruleSegment;

    private final BizRuleExecParam.BizRuleExecCommonParam ruleParam;


    /**
     * modelId and ruleId are primitive longs, so a caller passing a null Long gets a
     * NullPointerException from unboxing. The object references are stored as given, with no null
     * check.
     */
    public DerivationExecuteParameter(DerivationRulePageVO derivationRulePageVO, long modelId, long ruleId, Rule ruleSegment, BizRuleExecParam.BizRuleExecCommonParam ruleParam) {
        this.derivationRulePageVO = derivationRulePageVO;
        this.modelId = modelId;
        this.ruleId = ruleId;
        this.ruleSegment = ruleSegment;
        this.ruleParam = ruleParam;
    }

    public DerivationRulePageVO getDerivationRulePageVO() {
        return derivationRulePageVO;
    }

    public long getModelId() {
        return modelId;
    }

    public long getRuleId() {
        return ruleId;
    }

    public Rule getRuleSegment() {
        return ruleSegment;
    }

    public BizRuleExecParam.BizRuleExecCommonParam getRuleParam() {
        return ruleParam;
    }

}
