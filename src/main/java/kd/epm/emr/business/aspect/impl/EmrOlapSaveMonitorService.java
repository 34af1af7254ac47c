/*
 * Wraps OLAP saves with two steps: the data-flow control check runs before the save. After it,
 * data monitoring runs, but only when the save parameters ask for status monitoring.
 */
package kd.epm.emr.business.aspect.impl;

import kd.epm.emr.business.allinone.helper.EmrDataMonitorServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.aspect.IEmrOlapSaveAspectService;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.olap.VerifyResult;

public class EmrOlapSaveMonitorService implements IEmrOlapSaveAspectService {

    @Override
    public void beforeService(OlapSaveParameter olapSaveParameter) {
        //校验数据流控制
        MergeControlServiceHelper.verifyDataFlowControl(olapSaveParameter);
    }

    @Override
    public void afterService(OlapSaveParameter olapSaveParameter, VerifyResult result) {
        // When monitoring is not requested nothing runs here; the verify result is never read.
        if (olapSaveParameter.isNeedMonitorDataStatus()){
            EmrDataMonitorServiceHelper.dataMonitor(olapSaveParameter);
        }
    }
}
