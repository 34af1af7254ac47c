/*
 * Decides once per query whether the adjustment business model may be used, and applies that
 * answer to every combination. quickCheck passes the current business model id and the adjustment
 * model id stored in the context to BizStatusHelper and caches the message in tips. doCheckSingle
 * returns that message unchanged.
 */
package kd.epm.emr.business.bizstatus.access.adjust;

import java.util.Map;

import kd.epm.emr.business.bizstatus.access.AbstractBizStatusAccess;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.helper.BizStatusHelper;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

public class AdjustBizModelControl extends AbstractBizStatusAccess {


    /**
     * Context key under which callers must store the adjustment business model id as a Long.
     */
    public static final String ADJUST_BIZ_MODEL_ID = "adjustBizModelId";

    public AdjustBizModelControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ADJUSTBIZMODELCONTROL.getCode();
    }

    /**
     * The context value is cast to Long, so any other type stored under ADJUST_BIZ_MODEL_ID raises
     * a ClassCastException here; an absent value is passed on as null.
     */
    @Override
    public void quickCheck() {
        // 调整业务模型是否可用
        this.tips = BizStatusHelper.checkAdjustBizModelCanUse(getBizModelId(), (Long) context.get(ADJUST_BIZ_MODEL_ID));
        super.quickCheck();
    }

    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        return this.tips;
    }
}
