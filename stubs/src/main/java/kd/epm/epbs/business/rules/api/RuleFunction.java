// Stand-in for the host platform: the functions a rule script may call.
package kd.epm.epbs.business.rules.api;

import kd.epm.epbs.business.rules.function.ScopeInfo;

public interface RuleFunction {
    ScopeInfo scope(Object[] args);
}
