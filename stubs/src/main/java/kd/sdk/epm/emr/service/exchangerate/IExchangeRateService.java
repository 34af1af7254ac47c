// Stand-in for the host platform: SDK service that synchronises exchange rates.
package kd.sdk.epm.emr.service.exchangerate;

import kd.sdk.epm.emr.model.EmrRateParameter;
import kd.sdk.epm.service.EpmResult;

public interface IExchangeRateService {
    EpmResult<Boolean> syncExchangeRate(EmrRateParameter parameter);
}
