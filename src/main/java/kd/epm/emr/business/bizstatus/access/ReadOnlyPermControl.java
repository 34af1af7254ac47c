/*
 * Flags cells the user can only read. quickCheck checks the page members once through the
 * context's permission checker, and doCheckSingle reuses or refines that result per cell, just as
 * the no-permission check does but with READ in place of NOT_PERM.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.common.enums.DataPermValEnum;

/**
 * 数据只读权限控制
 */
public class ReadOnlyPermControl extends AbstractBizStatusAccess{
	PermCheckResult checkResult;
	public ReadOnlyPermControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
		super(context, queryInfo);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.READONLYPERMCONTROL.getCode();
	}

	@Override
	public void quickCheck() {
		checkResult = context.getPermChecker().checkCell(toIPermCheckBean(getPageDimMap()));

		if(DataPermValEnum.READ == checkResult.getPermValEnum() ) {
			stopPreData();
		}
	}

	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		if(isCompleteCheck() && checkResult.isHasAllPerm()) {
			//页面成员全部有权限时无需逐个检查
			return this.tips;
		}
		// The page result is kept only in a complete check whose page result is READ, so each such
		// cell reports the read-only tip without calling the checker.
		PermCheckResult cellCheckResult = checkResult;
		if(!isCompleteCheck() ||  DataPermValEnum.READ != checkResult.getPermValEnum()) {
			cellCheckResult = context.getPermChecker().checkCell(toIPermCheckBean(comb));
		}

		if(DataPermValEnum.READ == cellCheckResult.getPermValEnum()) {
			return getPermTips(cellCheckResult,false);
		}
		return this.tips;
	}

}
