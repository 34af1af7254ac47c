/*
 * Data-area usage check: quickCheck takes the helper's message for the query's area setting and
 * stops loading when it is non-empty. Each combination simply returns that message.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

public class DataAreaUsageControl extends AbstractBizStatusAccess {
    public DataAreaUsageControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DATAAREAUSAGECONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        // Reads queryInfo directly, so this check must be built with a query.
        tips = BizStatusHelper.checkDataAreaUsage(queryInfo.getAreaSetting());
        super.quickCheck();
    }

    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        // 数据区域使用控制（不需要校验单个坐标）
        return tips;
    }



}
