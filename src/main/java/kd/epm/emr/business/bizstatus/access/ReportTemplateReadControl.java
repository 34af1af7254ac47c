/*
 * Makes everything unreadable when the report template cannot be read. quickCheck judges
 * readability once from the context's model id, template id and template group id, and stores the
 * result in tips ahead of the base quick check.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

/**
 * StatusCodeEnum.REPORTTEMPLATEREADCONTROL
 **/
public class ReportTemplateReadControl extends AbstractBizStatusAccess {

    public ReportTemplateReadControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.REPORTTEMPLATEREADCONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        // 报表模板不可读时，全部都不可读
        this.tips = BizStatusHelper.checkReportTemplateRead(context.getModelId(), context.getTemplateId(), context.getTemplateGroupId());
        super.quickCheck();
    }

    /**
     * Every combination gets the verdict cached by quickCheck; comb itself is never inspected, so
     * quickCheck must run before this.
     */
    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return this.tips;
    }
}
