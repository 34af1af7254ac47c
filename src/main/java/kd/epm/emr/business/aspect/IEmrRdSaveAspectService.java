/*
 * Narrows the shared Rd-save aspect contract for this module: a hook before the save given the
 * save info, and one after it given the save result as well.
 */
package kd.epm.emr.business.aspect;

import kd.epm.epbs.business.aspectservice.aspectapi.IRdSaveAspectService;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public interface IEmrRdSaveAspectService extends IRdSaveAspectService {
    @Override
    void beforeService(RdSaveComInfo rdSaveComInfo);
    @Override
    void afterService(RdSaveComInfo rdSaveComInfo, RdResultSave rdResultSave);
}
