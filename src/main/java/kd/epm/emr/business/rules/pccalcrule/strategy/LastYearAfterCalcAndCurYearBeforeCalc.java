/*
 * Builds the calculation for 上年末折算后+(当年折算前-上年末折算前)*折算率. That is the translated value at a prior
 * point, plus the change in the untranslated value since that point, times the rate. Each of the
 * three overrides first resolves two things from the rule's common parameters: the year one step
 * back, and the period from RuleUtil.getLastPeriod. If either is empty, each override falls back
 * to a current-value-only form. multiModelCommandRightExpression emits a finished script.
 * jobVoExpress returns a template of ? placeholders that jobVoParams fills, so those two must take
 * the same branch and agree on parameter order.
 */
package kd.epm.emr.business.rules.pccalcrule.strategy;

import java.util.StringJoiner;
import java.util.function.Function;

import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 上年末折算后+(当年折算前-上年末折算前)*折算率
 *
 */
public class LastYearAfterCalcAndCurYearBeforeCalc extends AbstractPcCalcStrategy {

	public LastYearAfterCalcAndCurYearBeforeCalc(PcCalcRuleModel pcCalcRuleModel,
                                                 PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
		super(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
	}

	/**
	 * Right-hand side for the multi-model command: the prior-point value on the target members,
	 * plus (current value minus prior-point value on the source members) times getRate(). It is
	 * wrapped in round when a precision is set.
	 */
	@Override
	protected String multiModelCommandRightExpression() {
		String yearDimNumber = pcCalcRuleModel.getYearDimNumber();
		// Offset -1 asks RuleUtil for the year before the year member in the common parameters; an
		// empty answer leads to the current-only branch below.
		String lastYear = RuleUtil.getYearByOffset(pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getYearDimId(),
						pcCalcRuleModel.getCommonParamMemberId(yearDimNumber)), -1);
		String periodDimNumber = pcCalcRuleModel.getPeriodDimNumber();
		String lastPeriod = RuleUtil.getLastPeriod(pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getPeriodDimId(),
						pcCalcRuleModel.getCommonParamMemberId(periodDimNumber)));
		StringBuilder stringBuilder = new StringBuilder();
		// Both the prior year and the period are needed to address the prior point; without
		// either, the expression degrades to current value times rate.
		if (!StringUtils.isEmpty(lastYear) && !StringUtils.isEmpty(lastPeriod)) {
			// Untranslated prior point: the source dimension combination plus year@lastYear and
			// period@lastPeriod, comma-joined. The next joiner repeats this on the target
			// combination to reach the translated prior value.
			StringJoiner lastYearEndMembers = new StringJoiner(",");
			lastYearEndMembers.add(String.join(",", pcCalcRuleModel.getSourceDimCombination()));
			lastYearEndMembers.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(), lastYear));
			lastYearEndMembers.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(), lastPeriod));
			String lastYearEnd = lastYearEndMembers.toString();

			StringJoiner lastYearAfterCalcMembers = new StringJoiner(",");
			lastYearAfterCalcMembers.add(String.join(",", pcCalcRuleModel.getTargetDimCombination()));
			lastYearAfterCalcMembers.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(), lastYear));
			lastYearAfterCalcMembers.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(), lastPeriod));
			String lastYearAfterCalc = lastYearAfterCalcMembers.toString();

			// 上年末折算后 + (当年折算前-上年末折算前) * 折算率
			stringBuilder
					.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastYearAfterCalc))
					.append("+(")
					.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)))
					.append("-")
					.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastYearEnd))
					.append(")*").append(getRate());
		} else {
			// Logs the common parameters so the missing year or period can be traced; the result
			// is then only the current value times the rate.
			LOG.warn("获取财年或者期间为空,参数：" + pcCalcRuleModel.getCommonParam());
			stringBuilder
					.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)))
					.append("*").append(getRate());
		}
		// 是否有精度
		if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
			return stringBuilder.toString();
		} else {
			// With precision 2 the result has the form round(<expression>,2); with no precision
			// the plain expression is returned.
			return "round(" + stringBuilder + "," + pcCalcLogicEntiesPageVo.getPrecision() + ")";
		}
	}

	/**
	 * Values for the ? placeholders of jobVoExpress, in the same order. Every dimension and field
	 * name here goes through BizModelErInitHelper.convertFieldName, which the multi-model
	 * expression does not apply.
	 */
	@Override
	protected String[] jobVoParams() {
		Function<String,String> convertFieldName = BizModelErInitHelper::convertFieldName;

		String fieldIds = String.join(",", pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(),convertFieldName));
		StringJoiner curMembers = new StringJoiner(",").add(pcCalcRuleModel.modelExpress())
				.add(getCurrentYearAndPeriod(convertFieldName,pcCalcRuleModel))
				.add(fieldIds);
		String lastYear = RuleUtil.getYearByOffset(pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getYearDimId(),
						pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getYearDimNumber())), -1);
		String lastPeriod = RuleUtil.getLastPeriod(pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getPeriodDimId(),
						pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getPeriodDimNumber())));
		// Same empty check as jobVoExpress, which then switches to currentPeriodCalc(); here only
		// the current-value parameter is returned.
		if (StringUtils.isEmpty(lastYear) || StringUtils.isEmpty(lastPeriod)) {// 取不到上年或期间时只取当前值
			String[] params = {
					RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(curMembers)
			};
			return params;
		}
		StringJoiner lastYearEndMembers = new StringJoiner(",").add(pcCalcRuleModel.modelExpress())
				.add(String.join(",", pcCalcRuleModel.getSourceDimCombination(convertFieldName)))
				.add(PcCalcRuleHelper.atSign(convertFieldName.apply(pcCalcRuleModel.getYearDimNumber()), lastYear))
				.add(PcCalcRuleHelper.atSign(convertFieldName.apply(pcCalcRuleModel.getPeriodDimNumber()), lastPeriod))
				.add(fieldIds);
		StringJoiner lastYearEndAfterCalcMembers = new StringJoiner(",").add(pcCalcRuleModel.modelExpress())
				.add(String.join(",", pcCalcRuleModel.getTargetDimCombination(convertFieldName)))
				.add(PcCalcRuleHelper.atSign(convertFieldName.apply(pcCalcRuleModel.getYearDimNumber()), lastYear))
				.add(PcCalcRuleHelper.atSign(convertFieldName.apply(pcCalcRuleModel.getPeriodDimNumber()), lastPeriod))
				.add(fieldIds);

		// The order is fixed by the template ?+(?-?): translated prior value, then current value,
		// then untranslated prior value; swapping entries changes the base or the sign.
		String[] params = {
				RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(lastYearEndAfterCalcMembers),// 上年期末折算后
				RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(curMembers), // 当前值
				RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(lastYearEndMembers)// 上年期末
		};
		return params;
	}

	/**
	 * Repeats the year and period lookups of jobVoParams so both methods take the same branch.
	 */
	@Override
	protected String jobVoExpress() {
		String lastYear = RuleUtil.getYearByOffset(
				pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getYearDimId(),pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getYearDimNumber())), -1);
		String lastPeriod = RuleUtil.getLastPeriod(
				pcCalcRuleModel.getModelId(),
				Pair.onePair(pcCalcRuleModel.getPeriodDimId(),pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getPeriodDimNumber())));
		if (StringUtils.isEmpty(lastYear) || StringUtils.isEmpty(lastPeriod)) {
			return currentPeriodCalc();
		}
		// 是否有精度
		if(pcCalcLogicEntiesPageVo.getPrecision()==null){
			return String.format("?+(?-?)*%s",getRate());
		}else{
			// With rate text r and precision 2 this yields ROUND(?+(?-?)*r,2); without precision
			// the template is ?+(?-?)*r.
			return String.format("ROUND(?+(?-?)*%s,%s)",getRate(),pcCalcLogicEntiesPageVo.getPrecision());
		}
	}
}
