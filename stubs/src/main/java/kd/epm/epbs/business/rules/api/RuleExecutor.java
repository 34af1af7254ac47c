// Stand-in for the host platform: runs the segments of one rule with the call's arguments.
package kd.epm.epbs.business.rules.api;

import java.util.Map;

public interface RuleExecutor {
    void execute(Rules rules, Map<String, Object> args);
}
