/*
 * Rule model for this module that maps a rule's numeric type to the executor that runs it. The
 * constructors only pass their arguments to the base rule class, and getRuleExecutor is where this
 * class differs from the base.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.emr.business.rules.calcconfigrule.EmrConfigRuleExecutorNew;
import kd.epm.emr.business.rules.derivationrule.DerivationRuleExecutor;
import kd.epm.emr.business.rules.pccalcrule.PcCalcRuleExecutor;
import kd.epm.emr.business.rules.sharerule.ShareRuleExecutor;
import kd.epm.epbs.business.rules.api.RuleExecutor;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.common.enums.RuleTypeEnum;

public class EmrRules extends Rules {
    protected EmrRules(long modelId, long id) {
        super(modelId, id);
    }

    protected EmrRules(long modelId, long id, boolean isDebug) {
        super(modelId, id, isDebug);
    }

    protected EmrRules(long modelId, long domainId, String content) {
        super(modelId, domainId, content);
    }

    protected EmrRules(long id, Long modelId, Long domainId, String number, int seq, int type) {
        super(id, modelId, domainId, number, seq, type);
    }

    protected EmrRules(long modelId, long domainId, String scriptName, String content) {
        super(modelId, domainId, scriptName, content);
    }

    /**
     * Compares the rule type against each supported type in turn and returns a new executor for
     * the first match, so every call gets a fresh instance. Any other type value falls through to
     * the base class executor.
     */
    @Override
    public RuleExecutor getRuleExecutor() {
        if (getType() == RuleTypeEnum.CONFIG_CAL.getType()) {
            return new EmrConfigRuleExecutor();
        }
        if (getType() == RuleTypeEnum.SCRIPT.getType()) {
            return new EmrScriptRuleExecutor();
        }
        if (getType() == RuleTypeEnum.CONFIG_DERIVATION.getType()) {
            return new DerivationRuleExecutor();
        }
        if (getType() == RuleTypeEnum.CONFIG_SHARE.getType()) {
            return new ShareRuleExecutor();
        }
        if (getType() == RuleTypeEnum.CONFIG_CONFIGRULE.getType()) {
            return new EmrConfigRuleExecutorNew();
        }
        if (getType() == RuleTypeEnum.CONFIG_PCCALC.getType()) {
            return new PcCalcRuleExecutor();
        }
        return super.getRuleExecutor();
    }

    private static final long serialVersionUID = 4847883872615438991L;

}
