/*
 * Narrows the shared rule-execution aspect contract: a hook before rules run and one after, the
 * latter also given a map from Long keys to message strings.
 */
package kd.epm.emr.business.aspect;

import java.util.Map;

import kd.epm.epbs.business.aspectservice.aspectapi.IRuleExecuteAspectService;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;

public interface IEmrRuleExecuteAspectService extends IRuleExecuteAspectService {
    @Override
    void beforeService(RuleExecuteParameter parameter);
    @Override
    void afterService(RuleExecuteParameter parameter, Map<Long, String> resMap);
}
