// Stand-in for the host platform: runs each segment's script in a rules engine made for it.
package kd.epm.epbs.business.rules.api;

import java.util.Map;

import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.DefaultRulesEngine;

public class DefaultRuleExecutor extends AbstractRuleExecutor {
    @Override
    public void doExecute(Rules rules, Map<String, Object> args) {
        if (isSkipExecute()) {
            return;
        }
        for (Rule rule : rules) {
            if (rule.getContent() == null || rule.getContent().trim().isEmpty()) {
                continue;
            }
            ComputingContext ctx = new ComputingContext(rules, rule, args);
            createRulesEngine(ctx).execute(rule.getName(), rule.getContent());
        }
    }

    protected RulesEngine createRulesEngine(ComputingContext ctx) {
        return new DefaultRulesEngine(ctx);
    }
}
