/*
 * Converts one organization's consolidated data into a target currency. Before the run, the
 * control record for that currency gets "Z" in the third status slot. The run clears earlier
 * converted data for every enabled business model in parallel, then runs the conversion rules
 * process by process. Afterwards the same record is updated with "E" or "C" and an end date. The
 * target currency is resolved once and cached, and all four stages check isNeedConvert first.
 */
package kd.epm.emr.business.allinone.service;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.message.service.pa.util.StringUtil;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.allinone.flow.McFlowStatus;
import kd.epm.emr.business.allinone.helper.MergeControlServiceHelper;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.business.allinone.model.log.IMcProcessLog;
import kd.epm.emr.business.allinone.model.log.McDetailProcessLog;
import kd.epm.emr.business.allinone.thread.IRunner;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.ClearRuleScriptBuilder;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ConvertCslExecuteService extends AbstractExecuteService<ConvertMergeCondition> {

	/**
	 * Process member number. Clearing is scoped to it, and the clear rule's common parameter is
	 * built from an SRPT member of each model.
	 */
	public static final String BP_SRPT = "SRPT";
	/**
	 * Cached target currency, filled on the first call to getPcCurrencyBean. It stays null while
	 * the model has no currency dimension.
	 */
	protected MemberBean pcCurrencyBean;

	public ConvertCslExecuteService(ExecuteContext _ctx, ConvertMergeCondition mergeCondition, long curOrgId) {
		super(_ctx, mergeCondition, curOrgId);
	}

	@Override
	void beforeExecuteService() {
		// The control record is keyed by the target currency's number, so it is only touched when
		// conversion is really needed.
		if (isNeedConvert()) {
			updateMergeControlData(new McFlowStatus(null, null, "Z", new Date(), null), getPcCurrencyBean().getNumber());
		}
	}

	@Override
	public void doExecuteService() {
		if (!isNeedConvert()) {
			return;
		}
		// Clearing is ordered before the rules, so the rules run on a slice from which earlier
		// converted data has been removed.
		logTime(this::clearConvertData,
				ResManager.loadKDString("清除历史折算数据", "ConvertCslExecuteService_1", "epm-emr-business", new Object[0]));
		logTime(this::doExcuteConvertRules,
				ResManager.loadKDString("执行报表折算规则", "ConvertCslExecuteService_2", "epm-emr-business", new Object[0]));
	}

	void clearConvertData() {
		// Leaf organizations have nothing cleared.
		if (getCurOrgMemBean().isLeaf()) {
			return;
		}
		// Concurrent map, because every runner may write its failure from its own thread. The key
		// is the model number, so a repeated number keeps only the last message.
		Map<String, String> addErrorLogs = new ConcurrentHashMap<>();
		// One runner per enabled business model. Each runner catches everything, so one failing
		// model does not stop the others and its error is only recorded.
		MergeThreadPoolHelper.runInWaiting4MergeCalcute(getAbleBizModelBeans().stream().map(bizModel -> (IRunner) (() -> {
			try {
				doClearConvertData(bizModel);
			} catch (Throwable t) {
				addErrorLogs.put(bizModel.getNumber(), AdjustCommonServiceHelper.toString(t));
			}
		})).toArray(IRunner[]::new));
		// All recorded failures go into a single exception in map text form, such as "{M1=...,
		// M2=...}".
		if (!addErrorLogs.isEmpty()) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("多模型清除折算数据失败，请检查：“%s”。",
							"ConvertCslExecuteService_4", "epm-emr-business", new Object[0]), addErrorLogs));
		}
	}

	/**
	 * Builds a clear-rule script for one business model. The script is limited to the current
	 * scene, year, period, entity, process SRPT and target currency, and it is then executed. Any
	 * entry in the returned map counts as a failure.
	 */
	void doClearConvertData(BizModelBean bizModel) {
		// 创建规则参数
		BizRuleExecParam commonParam = getBizRuleExecParam();
		commonParam.addCommonParamPair(getProcessDim().getNumber(), CalAlgorQueryUtils
				.getMemberByNumberRandomOne(bizModel, getProcessDim().getNumber(), BP_SRPT).getId(), BP_SRPT);

		RuleScriptBuilder run = new ClearRuleScriptBuilder(_ctx().getModelId(), bizModel.getNumber(), commonParam);
		setDimensionMember(getSceneDim(), null, run,
				() -> _ctx().getSceneMemberBean() == null ? null : _ctx().getSceneMemberBean().getNumber());
		setDimensionMember(getYearDim(), null, run, () -> _ctx().getFyMemberBean().getNumber());

		// Period and entity are set with their view numbers, because their members are looked up
		// within a view. The other dimensions pass a null view.
		ViewBean periodViewBean = EpbsModelCacheHelper.get(_ctx().getModelId())
				.getViewById(_ctx().getPeriodMemberBean().getViewId());
		setDimensionMember(getPeriodDim(), periodViewBean.getNumber(), run,
				() -> _ctx().getPeriodMemberBean().getNumber());

		ViewBean viewBean = EpbsModelCacheHelper.get(_ctx().getModelId())
				.getViewById(getCurOrgMemBean().getViewId());
		setDimensionMember(getEntityDim(), viewBean.getNumber(), run, () -> getCurOrgMemBean().getNumber());

		setDimensionMember(getProcessDim(), null, run, () -> BP_SRPT);
		setDimensionMember(getCurrencyDim(), null, run, () -> getPcCurrencyBean().getNumber());

		Map<Long, String> results = EmrRuleExecuteServiceHelper.executeBizRuleScript(run);
		if (!results.isEmpty()) {
			// Every failure message is joined into one exception.
			throw new KDBizException(
					String.format(ResManager.loadKDString("清除历史数据规则执行失败，失败信息为%s。",
							"ConvertCslExecuteService_3", "epm-emr-business", new Object[0]), results.values()));
		}
	}

	// 执行报表折算规则
	protected void doExcuteConvertRules() {
		// The process list depends on whether the organization is a leaf. Processes run in list
		// order, and the first failure is wrapped and ends the loop, so the remaining processes
		// are not run.
		for (String process : MergeControlServiceHelper.getConvertRuleProcessList(getCurOrgMemBean().isLeaf())) {
			try {
				excuteRules(MergeRuleTypeEnum.CONVERT, getCurOrgMemBean(), process, getPcCurrencyBean());
			} catch (Throwable t) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("折算失败，请检查：“%s”。", "ConvertCslExecuteService_5", "epm-emr-business",
								new Object[0]), AdjustCommonServiceHelper.toString(t)));
			}
		}
	}

	@Override
	public void afterExecuteService() {
		super.afterExecuteService();
		if (isNeedConvert()) {
			updateMergeControlData(new McFlowStatus(null, null, this.isError() ? "E" : "C", null, new Date()),
					getPcCurrencyBean().getNumber());
		}
	}

	@Override
	protected boolean willSkipExecuteService() {
		// Also skips when the convert status for the target currency is already flow-submitted.
		// Without a target currency, only the base check applies.
		return super.willSkipExecuteService() || (getPcCurrencyBean() != null && getDomainFlowStatus()
				.getConvert(getPcCurrencyBean().getNumber()).isFlowSubmit());
	}

	public boolean isNeedConvert() {
		// Example: if the organization's default currency is CNY and the target is USD, conversion
		// is needed. If the target is CNY, it is not. A missing currency dimension, target
		// currency or default currency, or an earlier error, also gives false.
		return !this.isError() && currencyDim != null && getPcCurrencyBean() != null
				&& getCurOrgMemBean().getDefCurrencyBean() != null
				&& !getPcCurrencyBean().getNumber().equals(getCurOrgMemBean().getDefCurrencyBean().getNumber());
	}

	public MemberBean getPcCurrencyBean() {
		if (currencyDim == null) {
			return null;
		}
		if (pcCurrencyBean == null) {
			// The number comes first from the merge condition. If it is empty, the parent's
			// default currency is used, or the organization's own default currency when there is
			// no parent.
			String pcCurrencyNum = getMergeCondition().getPcCurrencyNumber();
			if (StringUtil.isEmpty(pcCurrencyNum)) {
				MemberBean parentBean = getCurOrgMemBean().getParent();
				MemberBean currencyBean = (parentBean == null ? getCurOrgMemBean() : parentBean).getDefCurrencyBean();
				pcCurrencyNum = currencyBean == null ? null : currencyBean.getNumber();
			}
			// The member is resolved in the currency dimension's default view, which gives it an
			// id for logging and status records.
			ViewBean viewBean = EpbsModelCacheHelper.get(_ctx().getModelId())
					.getDefaultView(currencyDim.getId().longValue());

			pcCurrencyBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), currencyDim.getId().longValue())
					.getMember(viewBean.getId(), pcCurrencyNum);
		}
		return pcCurrencyBean;
	}

	@Override
	IMcProcessLog initMcProcessLog() {
		McDetailProcessLog log = new McDetailProcessLog();
		// Detail log tied to the progress id and the current organization's id. It records the
		// target currency id, or null when there is none.
		log.setLogDyn(MergeProcessHelper.initMergeProgressDetailInfo(_ctx().getProgressId(), getCurOrgMemBean().getId()));
		log.setOperation(MergeTaskTypeEnum.CONVERT.getCode());
		log.setProperty("currency", getPcCurrencyBean() == null ? null : getPcCurrencyBean().getId());
		return log;
	}



}
