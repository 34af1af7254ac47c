/*
 * Wraps Rd saves: the data-flow control check runs before the save, and data monitoring runs after
 * it on every call, with no flag check and without reading the save result.
 */
package kd.epm.emr.business.aspect.impl;

import kd.epm.emr.business.allinone.helper.EmrDataMonitorServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.aspect.IEmrRdSaveAspectService;
import kd.epm.epbs.business.relation.model.RdResultSave;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class EmrRdSaveMonitorService implements IEmrRdSaveAspectService {

    @Override
    public void beforeService(RdSaveComInfo parameter) {
        //校验数据流控制
        MergeControlServiceHelper.verifyDataFlowControl(parameter);
    }

    @Override
    public void afterService(RdSaveComInfo parameter, RdResultSave rdResultSave) {
        EmrDataMonitorServiceHelper.dataMonitor(parameter);
    }
}
