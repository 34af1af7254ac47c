/*
 * Applies one report-status verdict to a whole query. quickCheck looks up the status of the
 * context's report through BizStatusHelper and caches the message in tips before the base quick
 * check runs. doCheckSingle returns the cached message unchanged, whatever combination it is
 * given.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

/**
 * StatusCodeEnum.REPORTSTATUSCONTROL
 */
public class ReportStatusControl extends AbstractBizStatusAccess {

    public ReportStatusControl(EmrBizStatusContext context, QueryParmInfo queryParmInfo) {
        super(context, queryParmInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.REPORTSTATUSCONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        // 检查报表状态
        this.tips = BizStatusHelper.checkReportStatus(context.getReportId());
        super.quickCheck();
    }

    /**
     * Every comb gets the same value, including null when the status check produced none.
     */
    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return this.tips;
    }
}
