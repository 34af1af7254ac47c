/*
 * Flags cells the user has no data permission on. quickCheck checks the page members once through
 * the context's permission checker, and doCheckSingle reuses or refines that result per cell.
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
 * 无权限控制
 */
public class NoPermControl extends AbstractBizStatusAccess{
	PermCheckResult checkResult;
	public NoPermControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
		super(context, queryInfo);
	}
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.NOPERMCONTROL.getCode();
	}
	@Override
	public void quickCheck() {
		checkResult = context.getPermChecker().checkCell(toIPermCheckBean(getPageDimMap()));
		if(DataPermValEnum.NOT_PERM == checkResult.getPermValEnum()) {
			stopPreData();
		}
	}

	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		// The page result stays in use only for a complete check whose page result is NOT_PERM
		// without all permissions, so each such cell gets the permission tip with no checker call.
		PermCheckResult cellCheckResult = checkResult;
		if(isCompleteCheck() && checkResult.isHasAllPerm()) {
			//页面成员全部有权限时无需逐个检查
			return this.tips;
		}else if(!isCompleteCheck() ||  DataPermValEnum.NOT_PERM != checkResult.getPermValEnum()){
			//非完整检查，或页面并非全无权限时，逐个单元格检查
			cellCheckResult = context.getPermChecker().checkCell(toIPermCheckBean(comb));
		}
		if(DataPermValEnum.NOT_PERM == cellCheckResult.getPermValEnum()) {
			return getPermTips(cellCheckResult,false);
		}
		return this.tips;
	}

}
