// Stand-in for the host platform: a rule segment made directly from script text.
package kd.epm.epbs.business.rules.core;

import kd.epm.epbs.business.rules.api.Rule;

public class RuleScript extends Rule {
    private static final long serialVersionUID = 1L;

    public RuleScript(String name, String script) {
        super(0L, name, script, null);
    }
}
