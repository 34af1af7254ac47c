/*
 * Singleton factory that builds EmrRules instances, so shared rule code can create this module's
 * rule class through the RulesFactory interface. Each createRule overload forwards its arguments
 * unchanged to the EmrRules constructor with the same parameters.
 */
package kd.epm.emr.business.rules.scriptrule;

import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.api.RulesFactory;

public class EmrRulesFactory implements RulesFactory {
    /**
     * Created eagerly when the class loads, and the private constructor leaves getInstance as the
     * only way to obtain a factory.
     */
    private final static EmrRulesFactory INSTANCE = new EmrRulesFactory();

    private EmrRulesFactory() {

    }

    public static EmrRulesFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Rules createRule(long modelId, long id) {
        return new EmrRules(modelId, id);
    }

    @Override
    public Rules createRule(long modelId, long id, boolean isDebug) {
        return new EmrRules(modelId, id, isDebug);
    }

    @Override
    public Rules createRule(long modelId, long domainId, String content) {
        return new EmrRules(modelId, domainId, content);
    }

    @Override
    public Rules createRule(long modelId, long domainId, String scriptName, String content) {
        return new EmrRules(modelId, domainId, scriptName, content);
    }

    @Override
    public Rules createRule(long id, Long modelId, Long domainId, String number, int seq, int type) {
        return new EmrRules(id, modelId, domainId, number, seq, type);
    }
}
