/*
 * Checks the report scheme status once per query and reuses that answer for every cell
 * combination. quickCheck asks BizStatusHelper about the context's report scheme and stores the
 * message in the inherited tips field before the base quick check runs; doCheckSingle hands back
 * that stored message.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

/**
 * StatusCodeEnum.REPORTSCHEMECONTROL
 **/
public class ReportSchemeControl extends AbstractBizStatusAccess {

    public ReportSchemeControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.REPORTSCHEMECONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        // 检查报表方案状态
        this.tips = BizStatusHelper.checkReportSchemeStatus(context.getReportSchemeId());
        super.quickCheck();
    }

    /**
     * Ignores comb, so the result depends on quickCheck having set tips first.
     */
    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return this.tips;
    }
}
