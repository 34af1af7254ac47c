/*
 * Runs the member self-control check for adjustment reports, with the main entity dimension left
 * out of each combination before delegating to MemberSelfControl.
 */
package kd.epm.emr.business.bizstatus.access.adjust;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.bizstatus.access.MemberSelfControl;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.common.util.StringUtils;

public class AdjustMemberSelfControl extends MemberSelfControl {

    /**
     * Context key holding the number of the dimension to drop from each combination; it is read as
     * a String.
     */
    public static final String ADJUST_MAIN_ENTITY_NUM = "adjustMainEntityNumber";

    public AdjustMemberSelfControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        super(context, queryInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ADJUSTMEMBERSELFCONTROL.getCode();
    }

    @Override
    public void quickCheck() {
        super.quickCheck();
    }

    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        // Copies comb so that removing the main entity dimension leaves the caller's map intact.
        Map<String, SimpleDimMember> adjustComb = new HashMap<>(comb);
        String mainEntityDimNum = (String) context.get(ADJUST_MAIN_ENTITY_NUM);
        // When the key is null or empty nothing is removed. For example, with the key set to D1, a
        // combination over D1 and D2 reaches MemberSelfControl's check with only D2.
        if (StringUtils.isNotEmpty(mainEntityDimNum)) {
            adjustComb.remove(mainEntityDimNum);
        }
        return super.doCheckSingle(adjustComb);
    }
}
