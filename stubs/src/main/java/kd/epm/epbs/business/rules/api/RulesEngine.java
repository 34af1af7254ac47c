// Stand-in for the host platform: runs one script.
package kd.epm.epbs.business.rules.api;

public interface RulesEngine {
    void execute(String scriptName, String script);
}
