/*
 * Checks permission on the report's record-dimension members once in quickCheck. A NOT_PERM or
 * READ result sets a tip that doCheckSingle returns for every cell, since no per-cell check is
 * made.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.MapUtils;

/**
 * 记录维成员权限控制
 */
public class ReportRecordDimMemPermControl extends AbstractBizStatusAccess{
	PermCheckResult checkResult;
	public ReportRecordDimMemPermControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
		super(context, queryInfo);
	}
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.REPORTRECORDDIMMEMPERM.getCode();
	}
	
	@Override
	public void quickCheck() {
		// With no record members, checkResult stays null and tips keeps whatever value it had.
		if(MapUtils.isEmpty(context.getReportRecordDimMemMap())) return;//无记录维成员时不检查
		checkResult = context.getPermChecker().checkCell(toIPermCheckBean(context.getReportRecordDimMemMap()));
		if(DataPermValEnum.NOT_PERM == checkResult.getPermValEnum()
				|| DataPermValEnum.READ == checkResult.getPermValEnum()) {
			stopPreData();
			// The true flag is passed here, while the per-cell checks in the other permission
			// controls pass false.
			tips = getPermTips(checkResult,true);
		}
	}
	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		return this.tips;
	}

}
