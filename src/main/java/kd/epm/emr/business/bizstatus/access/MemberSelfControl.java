/*
 * Rejects edits to cells whose members BizModelMemberServiceHelper.isDynamicCalcMember reports as
 * dynamic-calculation members. The members it checks are collected from the cell. A simple check
 * keeps the first non-empty result in tips and reuses it for every later cell; a complete check
 * checks each cell.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.DimMember;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 动态计算或标签成员控制
 */
public class MemberSelfControl extends AbstractBizStatusAccess{

	protected BizModelMemberServiceHelper serviceHelper;

	public MemberSelfControl(EmrBizStatusContext context,QueryParmInfo queryInfo) {
		super(context, queryInfo);
		// Complete checks build the helper from the query's business model number; other checks
		// use the context's business model ID.
		serviceHelper = isCompleteCheck() ? new BizModelMemberServiceHelper(context.getModelId(),queryInfo.getBizModelNum()) : 
			new BizModelMemberServiceHelper(context.getModelId(),context.getBizModelId());
	}
	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.MEMBERSELFCONTROL.getCode();
	}

	@Override
	public void quickCheck() {
		super.quickCheck();
	}

	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		if (StringUtils.isEmpty(this.tips)) {
			String tips = check(comb,new HashSet<>(16));
			if(!isCompleteCheck()) {
				// Only a non-empty result stops later checking, since an empty tips sends the next
				// cell through check again.
				this.tips = tips;
			}
			return tips;
		}
		return this.tips;
	}


	private String check(Map<String, SimpleDimMember> dimMemberMap,Set<String> rcDims) {
		Map<String, String> memMap = collectDimMemMap(dimMemberMap,rcDims);
		DimMember dimMember;
		if(MapUtils.isNotEmpty(memMap) && (dimMember = serviceHelper.isDynamicCalcMember(memMap)) != null) {
			// When tips are shown, the message names the dimension and the member by number and
			// name; otherwise the CONSTATSTR constant is returned.
			return isShowTips() ? ResManager.loadKDString("【%1$s】维度成员【%2$s】为动态计算或标签成员，不允许修改。","MemberSelfControl_0",
					"epm-emr-business",
					new Object[] {String.join(" ",dimMember.getDimension().getNumber(),
							dimMember.getDimension().getNameString()),
							String.join(" ",dimMember.getMemberBean().getNumber(),
									dimMember.getMemberBean().getNameString())}
					): CONSTATSTR;
		}
		return null;
	}

}
