/*
 * Runs the consolidated calculation for one organization. Before the run, the log id is registered
 * with the shutdown monitor, and the calculation status slot is set to "Z" with a start date. The
 * run applies the calculation rules for the non-leaf process list. Afterwards the monitor entry is
 * removed and the slot is set to "E" or "C". On success, the organization's other-currency records
 * are marked "B", and the parent's status for the same currency is updated.
 */
package kd.epm.emr.business.allinone.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.model.log.IMcProcessLog;
import kd.epm.emr.business.allinone.model.log.McProcessLog;
import kd.epm.emr.business.allinone.thread.JVMShutdownHook;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.epbs.common.util.QFBuilder;

public class McCalculateExecuteService extends AbstractExecuteService<CalculateMergeCondition> {


	public McCalculateExecuteService(ExecuteContext _ctx, CalculateMergeCondition mergeCondition, long curOrgId) {
		super(_ctx, mergeCondition, curOrgId);
	}

	@Override
	void beforeExecuteService() {
		// Registration is paired with removeMonitorProgress in afterExecuteService.
		JVMShutdownHook.monitorMergeProgress(getMcProcessLog().getId());
		// A null currency argument, unlike the conversion services, which pass a currency number.
		updateMergeControlData(new McFlowStatus(null, "Z", null, new Date(), null),
				null);
	}

	@Override
	protected void doExecuteService() {
		logTime(this::doCalcuteRules,
				String.format(
						ResManager.loadKDString("智能合并：组织[%s]执行合并报表规则耗时",
								"UnitCslExecuteService_3", "epm-emr-business", new Object[0]),
						getCurOrgMemBean().getNumber()));
	}

	/**
	 * False selects the non-leaf process list. The rules use the organization's default currency.
	 */
	private void doCalcuteRules() {
		for (String process : MergeControlServiceHelper.getCalcuteRuleProcessList(false)) {
			excuteRules(MergeRuleTypeEnum.CALCULATE, getCurOrgMemBean(), process,
					getCurOrgMemBean().getDefCurrencyBean());
		}
	}

	@Override
	protected void afterExecuteService() {
		super.afterExecuteService();
		JVMShutdownHook.removeMonitorProgress(getMcProcessLog().getId());
		// The status is written before the follow-up updates, and it is written whether or not the
		// run failed.
		updateMergeControlData(new McFlowStatus(null, this.isError() ? "E" : "C",
				null, null, new Date()),  null);
		if (!this.isError()) {
			updateAllConvertStatus();
			// 同时更新上级组织同币种的合并状态
			McFlowServiceHelper.updateParentMergeStatusByCurrencyNum(_ctx().getModelId(), _ctx().getBizDomainId(),
					_ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId(), _ctx().getSubjectDimId(),
					getCurOrgMemBean(), getCurOrgMemBean().getDefCurrencyBean().getNumber());
		}
	}

	/**
	 * Loads the control records of this organization for the current model, domain, scene, year,
	 * period, subject type and view group whose currency is not the default one. Records whose
	 * calculatestatus is already "B", or whose flowstatus is "C", are excluded. Each loaded record
	 * is set to "B" and all are saved in one batch. Example: with default CNY, open USD and EUR
	 * records become "B", and the CNY record is left as it is.
	 */
	private void updateAllConvertStatus() {
		// 批量重置其他币种的折算状态
		QFBuilder qb = new QFBuilder("model", "=", _ctx().getModelId());
		qb.add("domain", "=", _ctx().getBizDomainId());
		qb.add("scenario", "=", _ctx().getSceneId());
		qb.add("year", "=", _ctx().getFyId());
		qb.add("period", "=", _ctx().getPeriodId());
		qb.add("subjecttype", "=", _ctx().getSubjectDimId());
		qb.add("viewgroup", "=", getCurOrgMemBean().getViewGpId());
		qb.add("orgnumber", "=", getCurOrgMemBean().getNumber());
		qb.add("currencynumber", "!=", getCurOrgMemBean().getDefCurrencyBean().getNumber());
		qb.add("calculatestatus", "!=", "B");
		qb.add("flowstatus", "!=", "C");
		// Only calculatestatus is loaded, because it is the only field that changes.
		String selectFiledStr = "calculatestatus";
		DynamicObject[] mergeControls = BusinessDataServiceHelper.load("emr_mergecontrolstatus", selectFiledStr,
				qb.toArray());
		for (DynamicObject convertData : mergeControls) {
			convertData.set("calculatestatus", "B");
		}
		SaveServiceHelper.save(mergeControls);
	}

	@Override
	IMcProcessLog initMcProcessLog() {
		// Progress-level log for the whole CALCULATE task, built from the context and merge
		// condition.
		McProcessLog log = new McProcessLog();
		log.setLogDyn(
				MergeProcessHelper.initMergeProgressInfo(_ctx(), MergeTaskTypeEnum.CALCULATE, getMergeCondition(), null));
		log.setOperation(MergeTaskTypeEnum.CALCULATE.getCode());
		return log;
	}



}
