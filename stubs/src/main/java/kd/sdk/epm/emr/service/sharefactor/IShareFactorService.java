// Stand-in for the host platform: SDK service that synchronises static share factors.
package kd.sdk.epm.emr.service.sharefactor;

import kd.sdk.epm.emr.model.EmrShareFactorParameter;
import kd.sdk.epm.service.EpmResult;

public interface IShareFactorService {
    EpmResult<Long> syncStaticFactor(EmrShareFactorParameter parameter);
}
