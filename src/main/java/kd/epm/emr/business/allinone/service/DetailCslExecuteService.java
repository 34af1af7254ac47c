/*
 * Runs the calculation rules on one organization's individual data in its own default currency,
 * and times the run under a label that contains the organization number.
 */
package kd.epm.emr.business.allinone.service;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;

public class DetailCslExecuteService extends AbstractCslExecuteService<MergeCondition> {

	public DetailCslExecuteService(ExecuteContext _ctx, MergeCondition mergeCondition, long curOrgId) {
		super(_ctx, mergeCondition, curOrgId);
	}

	@Override
	public void doExecuteService() {
		logTime(this::doCalcuteRules,
				String.format(
						ResManager.loadKDString("智能合并：组织[%s]执行单体报表规则耗时",
								"DetailCslExecuteService_1", "epm-emr-business", new Object[0]),
						getCurOrgMemBean().getNumber()));
	}

	/**
	 * Takes the process list for the leaf case (true) and runs each process in list order under
	 * the CALCULATE rule type.
	 */
	private void doCalcuteRules() {
		// 单体数据计算
		for (String process : MergeControlServiceHelper.getCalcuteRuleProcessList(true)) {
			excuteRules(MergeRuleTypeEnum.CALCULATE, getCurOrgMemBean(), process,
					getCurOrgMemBean().getDefCurrencyBean());
		}
	}



}
