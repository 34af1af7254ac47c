// Stand-in for the host platform: hooks around a cube save.
package kd.epm.epbs.business.aspectservice.aspectapi;

import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.VerifyResult;

public interface IOlapSaveAspectService {
    void beforeService(OlapSaveParameter parameter);

    void afterService(OlapSaveParameter parameter, VerifyResult verifyResult);
}
