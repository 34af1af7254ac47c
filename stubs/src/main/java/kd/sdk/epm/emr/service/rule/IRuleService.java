// Stand-in for the host platform: SDK service that executes rules.
package kd.sdk.epm.emr.service.rule;

import kd.sdk.epm.emr.model.EmrRuleParameter;
import kd.sdk.epm.service.EpmResult;

public interface IRuleService {
    EpmResult<String> execute(EmrRuleParameter parameter);
}
