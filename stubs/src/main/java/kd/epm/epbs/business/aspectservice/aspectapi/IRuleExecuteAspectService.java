// Stand-in for the host platform: hooks around a rule run; implementations are listed in
// META-INF/services/kd.epm.epbs.business.aspectservice.aspectapi.IRuleExecuteAspectService and called by RuleExecuteServiceHelper.
package kd.epm.epbs.business.aspectservice.aspectapi;

import java.util.Map;

import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;

public interface IRuleExecuteAspectService {
    void beforeService(RuleExecuteParameter parameter);

    void afterService(RuleExecuteParameter parameter, Map<Long, String> resMap);
}
