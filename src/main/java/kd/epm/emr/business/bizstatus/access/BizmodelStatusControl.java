/*
 * Business-model status check: quickCheck asks the helper for a message about the business model
 * chosen by getBizModelId, and stops loading if one comes back. Every combination then gets that
 * same message, so either all fail or none do.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

public class BizmodelStatusControl extends AbstractBizStatusAccess {
    public BizmodelStatusControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.BIZMODELSTATUSCONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        tips = BizStatusHelper.checkBizModelStatusById(getModelId(), getBizModelId());
        super.quickCheck();
    }

    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return tips;
    }


}
