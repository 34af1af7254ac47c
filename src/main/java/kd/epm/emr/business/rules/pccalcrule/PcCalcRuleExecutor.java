/*
 * Implements the rule executor hooks for translation rules: doExecute walks the rules in order,
 * parses each rule's content into a page, and passes a model built from that page, the rule set's
 * ids and the common run parameters to a translation service. getErrMsg reports the innermost
 * failure message.
 */
package kd.epm.emr.business.rules.pccalcrule;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcServiceFactory;
import kd.epm.epbs.business.rules.api.AbstractRuleExecutor;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;

/**
 * Runs each logic of a currency translation rule: its committed page, with the run's members, is translated by the
 * service that fits the business model. A logic without committed content stops the run.
 */
public class PcCalcRuleExecutor extends AbstractRuleExecutor {
    @Override
    public void doExecute(Rules rules, Map<String, Object> args) {
        // Returns before touching any rule when the run is marked to be skipped.
        if (isSkipExecute()) {
            return;
        }
        for (Rule rule : rules) {
            PcCalcLogicPageVo page = PcCalcRuleHelper.parsePcCalcLogicPageVo(rule.getContent());
            // A null page ends the loop with an error naming the rule set's number and the rule's
            // name, so later rules do not run.
            if (page == null) {
                throw new RuleException(String.format(ResManager.loadKDString("执行折算规则“%1$s”逻辑“%2$s”失败，未提交可执行的内容，请检查配置。",
                        "PcCalcRuleExecutor_1", "epm-emr-business"), rules.getNumber(), rule.getName()));
            }
            // The factory is asked for a service for each rule's model, and pcCalc finishes before
            // the next rule is parsed.
            PcCalcServiceFactory.getPcCalcService(new PcCalcRuleModel(rules.getModelId(), rules.getId(), page,
                    RuleUtil.getRuleExecCommonParam(args))).pcCalc();
        }
    }

    @Override
    public String getErrMsg(Throwable e, boolean isDebug) {
        // The isDebug flag is ignored; the message is always the bottom message of the throwable.
        return RuleUtil.getBottomMessage(e);
    }
}
