/*
 * Blocks reading for the whole query when the report scheme cannot be read in the current model.
 * quickCheck computes the verdict once from the context's model id and report scheme id and keeps
 * it in tips. doCheckSingle returns that same value for every combination, so quickCheck must run
 * before any per-cell check.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

/**
 * StatusCodeEnum.REPORTSCHEMEREADCONTROL
 */
public class ReportSchemeReadControl extends AbstractBizStatusAccess {

    public ReportSchemeReadControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.REPORTSCHEMEREADCONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        // 报表方案不可读时，全部都不可读
        this.tips = BizStatusHelper.checkReportSchemeRead(context.getModelId(), context.getReportSchemeId());
        super.quickCheck();
    }


    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return this.tips;
    }
}
