/*
 * Supplies the rule executor that builds an EmrRuleEngine for each computing context in place of
 * the default engine.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.epbs.business.rules.api.DefaultRuleExecutor;
import kd.epm.epbs.business.rules.api.RulesEngine;
import kd.epm.epbs.business.rules.core.ComputingContext;

/**
 * 报表规则的执行引擎
 */
public class EmrConfigRuleExecutor extends DefaultRuleExecutor {
    @Override
    protected RulesEngine createRulesEngine(ComputingContext ctx) {
        return new EmrRuleEngine(ctx);
    }
}
