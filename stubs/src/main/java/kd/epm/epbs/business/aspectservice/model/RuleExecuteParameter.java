// Stand-in for the host platform: the rules of one run and its arguments, handed to the rule execution hooks.
package kd.epm.epbs.business.aspectservice.model;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.api.Rules;

public class RuleExecuteParameter {
    private final List<Rules> bizRules;
    private final Map<String, Object> args;

    public RuleExecuteParameter(List<Rules> bizRules, Map<String, Object> args) {
        this.bizRules = bizRules;
        this.args = args;
    }

    public List<Rules> getBizRules() {
        return bizRules;
    }

    public Map<String, Object> getArgs() {
        return args;
    }
}
