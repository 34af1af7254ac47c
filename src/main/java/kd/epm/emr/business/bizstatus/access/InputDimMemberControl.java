/*
 * Blocks report input in merge-offset areas for process members that
 * DimMemberTranUtils.isCanInputProcess rejects. quickCheck uses the page's process member to
 * decide whether cell checks can be skipped or a page-wide tip should be set. doCheckSingle then
 * returns null when skipping, the page tip when one is set, or otherwise a verdict from the cell's
 * own process member.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 是否允许被录入控制
 */
public class InputDimMemberControl extends AbstractBizStatusAccess {

	/**
	 * Set by quickCheck when the page's process member allows input or the area is not
	 * merge-offset; it makes doCheckSingle return null.
	 */
	private boolean isSkipCheck;

	public InputDimMemberControl(EmrBizStatusContext context, QueryParmInfo queryInfo) {
		super(context, queryInfo);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.INPUTDIMMEMBERCONTROL.getCode();
	}

	@Override
	public void quickCheck() {
		if(queryInfo != null) {
			if(queryInfo.getAreaContext().isMergeOffset()) {
				// A page without a process member leaves both the flag and the tip unset, so each
				// cell is judged on its own process member.
				SimpleDimMember sdm = getPageDimMap().get(queryInfo.getAreaContext().getProcessDim());
				if(sdm != null) {
					if(DimMemberTranUtils.isCanInputProcess(sdm.getNumber())){
						this.isSkipCheck = true;//跳过单元格检查
					} else {
						this.tips = ResManager.loadKDString("当前过程下不允许录入报表数据。","InputDimMemberControl_1", "epm-emr-business");
					}
				}
			} else {
				this.isSkipCheck = true;//跳过单元格检查
			}
		}
		super.quickCheck();
	}

	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		if(this.isSkipCheck) return null;
		if(StringUtils.isNotEmpty(this.tips)) {
			return this.tips;
		}
		if(queryInfo != null) {
			SimpleDimMember sdm = comb.get(queryInfo.getAreaContext().getProcessDim());
			if(sdm != null && !DimMemberTranUtils.isCanInputProcess(sdm.getNumber())) {
				return ResManager.loadKDString("当前过程下不允许录入报表数据。","InputDimMemberControl_1", "epm-emr-business");
			}
		} else {
			if(context.isMergeOffset()) {
				SimpleDimMember sdm = comb.get(context.getProcessDimNum());
				if(sdm != null && !DimMemberTranUtils.isCanInputProcess(sdm.getNumber())) {
					return ResManager.loadKDString("当前过程下不允许录入报表数据。","InputDimMemberControl_1", "epm-emr-business");
				}
			}
		}
		return null;
	}

}
