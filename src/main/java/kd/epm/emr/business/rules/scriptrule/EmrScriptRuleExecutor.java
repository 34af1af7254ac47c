/*
 * Script rule executor that differs from the base only by running scripts on an EmrRuleEngine
 * built from the computing context.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.epbs.business.rules.api.RulesEngine;
import kd.epm.epbs.business.rules.api.ScriptRuleExecutor;
import kd.epm.epbs.business.rules.core.ComputingContext;

public class EmrScriptRuleExecutor extends ScriptRuleExecutor {

    @Override
    protected RulesEngine createRulesEngine(ComputingContext ctx) {
        return new EmrRuleEngine(ctx);
    }
}
