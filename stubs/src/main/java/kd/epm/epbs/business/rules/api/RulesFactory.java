// Stand-in for the host platform: makes the application's rule objects.
package kd.epm.epbs.business.rules.api;

public interface RulesFactory {
    Rules createRule(long modelId, long id);

    Rules createRule(long modelId, long id, boolean isDebug);

    Rules createRule(long modelId, long domainId, String content);

    Rules createRule(long modelId, long domainId, String scriptName, String content);

    Rules createRule(long id, Long modelId, Long domainId, String number, int seq, int type);
}
