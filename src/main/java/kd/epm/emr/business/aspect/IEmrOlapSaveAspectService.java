/*
 * Narrows the shared OLAP-save aspect contract for this module: a hook before the save given its
 * parameters, and one after it that also receives the verification result.
 */
package kd.epm.emr.business.aspect;

import kd.epm.epbs.business.aspectservice.aspectapi.IOlapSaveAspectService;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.VerifyResult;

public interface IEmrOlapSaveAspectService extends IOlapSaveAspectService {
    @Override
    void beforeService(OlapSaveParameter olapSaveParameter);
    @Override
    void afterService(OlapSaveParameter olapSaveParameter, VerifyResult verifyResult);
}
