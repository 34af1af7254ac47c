/*
 * Builds the expressions for the rule that takes the current period's pre-calculation value minus
 * the previous period's, times a rate. The previous year and period are looked up through RuleUtil
 * at offset -1. When that lookup yields nothing, each builder falls back to the plain
 * current-value-times-rate form. multiModelCommandRightExpression writes the formula inline with V
 * expressions. jobVoExpress writes it with ? placeholders, and jobVoParams supplies one compute
 * expression per placeholder in the same left-to-right order. Precision on the logic entry decides
 * whether a round wrapper is added.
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
 * 本期算前值减上期算前值，乘以比例
 */
public class CurrentPeriodBeforeCalc extends AbstractPcCalcStrategy{

    public CurrentPeriodBeforeCalc(PcCalcRuleModel pcCalcRuleModel, PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
        super(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
    }

    @Override
    protected String multiModelCommandRightExpression() {
        StringBuilder commandExp = new StringBuilder();
        String[] yearAndPeriod = yearAndPeriod();
        // With no previous year and period, the command degrades to current value times rate, so
        // the subtraction is dropped entirely.
        if (yearAndPeriod == null) {
            commandExp.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel))).append("*").append(getRate());
        }else {
            StringJoiner lastExpress = new StringJoiner(",");
            // The previous-period operand is the source dimension combination followed by the
            // looked-up year and period members joined through atSign, all in raw dimension
            // numbers.
            lastExpress.add(String.join(",", pcCalcRuleModel.getSourceDimCombination()));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(),yearAndPeriod[0]));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(),yearAndPeriod[1]));
            String lastPeriod = lastExpress.toString();
            commandExp.append("(")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)))
                    .append("-")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastPeriod))
                    .append(")*").append(getRate());
        }
        if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
            return commandExp.toString();
        }else {
            // With precision 2 the text becomes round((cur-last)*rate,2), where cur and last are
            // the two V expressions.
            return  "round(" + commandExp+","+ pcCalcLogicEntiesPageVo.getPrecision()+")";
        }
    }

    /**
     * Returns null when RuleUtil gives an empty result. Otherwise it splits the result at the
     * first "@" into the year at index 0 and the period at index 1; the limit of 2 keeps any
     * further "@" inside the period part. Callers test for null, and each call repeats the lookup.
     */
    private String[] yearAndPeriod(){
        String yearDimNumber = pcCalcRuleModel.getYearDimNumber();
        String periodDimNumber = pcCalcRuleModel.getPeriodDimNumber();
        String yearAndPeriod = RuleUtil.getYearAndPeriodByOffset(pcCalcRuleModel.getModelId(),
                Pair.onePair(pcCalcRuleModel.getYearDimId(), pcCalcRuleModel.getCommonParamMemberId(yearDimNumber)),
                Pair.onePair(pcCalcRuleModel.getPeriodDimId(), pcCalcRuleModel.getCommonParamMemberId(periodDimNumber)), -1);
        if (StringUtils.isEmpty(yearAndPeriod)) {
            LOG.warn("获取财年为空,参数：" + pcCalcRuleModel.getCommonParam());
            return null;
        }else {
            return yearAndPeriod.split("@",2);
        }
    }

    @Override
    protected String[] jobVoParams() {
        Function<String,String> f = BizModelErInitHelper::convertFieldName;
        StringJoiner nowExpress = new StringJoiner(",");
        nowExpress.add(pcCalcRuleModel.modelExpress());
        nowExpress.add(getCurrentYearAndPeriod(f, pcCalcRuleModel));
        nowExpress.add(String.join(",", pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), f)));
        String[] yearAndPeriod = yearAndPeriod();
        if (yearAndPeriod == null) {
            // Single parameter for the currentPeriodCalc() fallback, which jobVoExpress chooses
            // under the same null test.
            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(nowExpress)
            };
        }else {
            // The second parameter is the previous-period value: model expression, converted
            // source dimension combination, previous year and period, then the same metric fields
            // as the first parameter.
            StringJoiner lastExpress = new StringJoiner(",");
            lastExpress.add(pcCalcRuleModel.modelExpress());
            lastExpress.add(String.join(",", pcCalcRuleModel.getSourceDimCombination(f)));
            lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getYearDimNumber()), yearAndPeriod[0]));
            lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getPeriodDimNumber()), yearAndPeriod[1]));
            lastExpress.add(String.join(",", pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), f)));
            String lastPeriod = lastExpress.toString();

            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(nowExpress),
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(lastPeriod)
            };
        }
    }

    @Override
    protected String jobVoExpress() {
        String[] yearAndPeriod = yearAndPeriod();
        if (yearAndPeriod == null) {
            return currentPeriodCalc();
        }else {
            // The first ? takes the current value and the second the previous value, matching the
            // parameter order in jobVoParams; swapping them would flip the sign.
            if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
                return String.format("(?-?)*%s", getRate());
            }
            return String.format("ROUND((?-?)*%s,%s)", getRate(), pcCalcLogicEntiesPageVo.getPrecision());
        }
    }
}
