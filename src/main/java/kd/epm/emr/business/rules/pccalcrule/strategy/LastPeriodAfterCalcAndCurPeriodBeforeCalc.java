/*
 * Builds the expressions for the rule that adds the previous period's post-calculation value to
 * the current-minus-previous pre-calculation change, times a rate. The previous pre-calculation
 * value is read from the source dimension combination. The post-calculation value is read from the
 * target dimension combination, both at the year and period RuleUtil returns at offset -1. Each
 * builder obtains that year and period through yearAndPeriod() and, when it is absent, falls back
 * to current value times rate. jobVoExpress uses three ? placeholders, which jobVoParams fills in
 * the order post-calculation, current, previous.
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
 * 上期算后值加上（本期算前值减上期算前值）乘以比例
 */
public class LastPeriodAfterCalcAndCurPeriodBeforeCalc extends AbstractPcCalcStrategy{

    public LastPeriodAfterCalcAndCurPeriodBeforeCalc(PcCalcRuleModel pcCalcRuleModel, PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
        super(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
    }

    @Override
    protected String multiModelCommandRightExpression() {
        // In the fallback no prior values are referenced at all, so the post-calculation term
        // disappears along with the difference.
        String[] yearAndPeriod = yearAndPeriod();
        StringBuilder commandExp = new StringBuilder();
        if (yearAndPeriod == null) {
            commandExp.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel))).append("*").append(getRate());
        }else {
            StringJoiner lastExpress = new StringJoiner(",");
            lastExpress.add(String.join(",", pcCalcRuleModel.getSourceDimCombination()));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(),yearAndPeriod[0]));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(),yearAndPeriod[1]));
            String lastPeriod = lastExpress.toString();

            // Uses the same year and period as the previous-period operand, but with the target
            // dimension combination, giving the prior post-calculation operand.
            StringJoiner lastSecondValue = new StringJoiner(",");
            lastSecondValue.add(String.join(",", pcCalcRuleModel.getTargetDimCombination()));
            lastSecondValue.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(),yearAndPeriod[0]));
            lastSecondValue.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(),yearAndPeriod[1]));
            String lastPeriodAfterCalc = lastSecondValue.toString();

            // The resulting shape is V(lastAfter)+(V(current)-V(lastBefore))*rate; only the
            // difference is scaled by the rate, not the prior post-calculation value.
            commandExp.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastPeriodAfterCalc))
                    .append("+(")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)))
                    .append("-")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastPeriod))
                    .append(")*")
                    .append(getRate());
        }
        if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
            return commandExp.toString();
        }else {
            // With precision 2 the whole sum is rounded:
            // round(lastAfter+(current-lastBefore)*rate,2).
            return  "round(" + commandExp+","+ pcCalcLogicEntiesPageVo.getPrecision()+")";
        }
    }

    @Override
    protected String[] jobVoParams() {
        Function<String,String> f = BizModelErInitHelper::convertFieldName;
        // The metric fields are joined once and shared by all three compute expressions.
        String metricField = String.join(",", pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), f));
        StringJoiner now = new StringJoiner(",");
        now
                .add(pcCalcRuleModel.modelExpress())
                .add(getCurrentYearAndPeriod(f, pcCalcRuleModel))
                .add(metricField);
        String[] yearAndPeriod = yearAndPeriod();
        if (yearAndPeriod == null) {
            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(now)
            };
        }else {

            StringJoiner lastExpress = new StringJoiner(",");
            lastExpress.add(pcCalcRuleModel.modelExpress());
            // Previous-period pre-calculation operand, built from the converted source dimension
            // combination.
            lastExpress.add(String.join(",", pcCalcRuleModel.getSourceDimCombination(f)));
            lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getYearDimNumber()), yearAndPeriod[0]));
            lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getPeriodDimNumber()), yearAndPeriod[1]));
            lastExpress.add(metricField);
            String lastPeriod = lastExpress.toString();

            StringJoiner lastSecondValue = new StringJoiner(",");
            lastSecondValue.add(pcCalcRuleModel.modelExpress());
            // Previous-period post-calculation operand, identical to lastExpress except that it
            // uses the converted target dimension combination.
            lastSecondValue.add(String.join(",", pcCalcRuleModel.getTargetDimCombination(f)));
            lastSecondValue.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getYearDimNumber()), yearAndPeriod[0]));
            lastSecondValue.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getPeriodDimNumber()), yearAndPeriod[1]));
            lastSecondValue.add(metricField);
            String lastPeriodAfterCalc = lastSecondValue.toString();

            // The array order must follow the placeholder order in ?+(?-?): post-calculation
            // first, then current, then previous; any reordering changes the formula.
            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(lastPeriodAfterCalc),
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(now),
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
            //计算公式
            if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
                return String.format("?+(?-?)*%s", getRate());
            }
            // Precision 2 gives ROUND(?+(?-?)*rate,2), so rounding covers the whole sum, as on the
            // command side.
            return String.format("ROUND(?+(?-?)*%s,%s)", getRate(), pcCalcLogicEntiesPageVo.getPrecision());
        }
    }

    /**
     * Returns null on an empty RuleUtil result. Otherwise it splits the text at the first "@" into
     * the year at index 0 and the period at index 1. Each of the three builders calls it anew, so
     * every call repeats the lookup.
     */
    private String[] yearAndPeriod(){
        String yearAndPeriod = RuleUtil.getYearAndPeriodByOffset(pcCalcRuleModel.getModelId(),
                Pair.onePair(pcCalcRuleModel.getYearDimId(), pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getYearDimNumber())),
                Pair.onePair(pcCalcRuleModel.getPeriodDimId(), pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getPeriodDimNumber())),
                -1);
        if (StringUtils.isEmpty(yearAndPeriod)) {
            LOG.warn("获取财年为空,参数：" + pcCalcRuleModel.getCommonParam());
            return null;
        }else {
            return yearAndPeriod.split("@",2);
        }
    }
}
