// Stand-in for the host platform: executor of script rules (same run as the default executor).
package kd.epm.epbs.business.rules.api;

public class ScriptRuleExecutor extends DefaultRuleExecutor {
}
