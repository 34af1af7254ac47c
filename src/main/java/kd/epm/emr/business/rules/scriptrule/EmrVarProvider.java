/*
 * Rule variable provider bound to a computing context that differs from the base only by reporting
 * EmrRuleFunctionManager as its function manager class.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleVarProvider;

public class EmrVarProvider extends RuleVarProvider {
    public EmrVarProvider(ComputingContext ctx) {
        super(ctx);
    }

    @Override
    protected Class<EmrRuleFunctionManager> getRuleFunctionManagerClass() {
        return EmrRuleFunctionManager.class;
    }
}
