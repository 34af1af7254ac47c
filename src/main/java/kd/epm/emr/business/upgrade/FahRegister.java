/*
 * Upgrade step that calls registerVlaExternalSystem on the FahService singleton, then reports
 * success with no payload; exceptions from that call are not caught.
 */
package kd.epm.emr.business.upgrade;

import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class FahRegister implements IUpgrade {

    @Override
    public EpbsOperationResult<Object> excute() {
        FahService.getInstance().registerVlaExternalSystem();
        return EpbsOperationResult.successOf(null);
    }
}
