/*
 * Builds the expressions for the rule that subtracts the previous year-end pre-calculation value
 * from the current period's and multiplies by a rate. The year comes from RuleUtil.getYearByOffset
 * at -1 and the period from RuleUtil.getLastPeriod. The subtraction is used only when both are
 * non-empty; otherwise each builder falls back to current value times rate. The command side
 * inlines V expressions, while the job side pairs a ? placeholder expression with compute
 * parameters in matching order. Each method repeats both lookups itself instead of sharing them.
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
 * 本期算前值减上年末算前值，乘以比例
 */
public class CurrentYearBeforeCalc extends AbstractPcCalcStrategy{

    public CurrentYearBeforeCalc(PcCalcRuleModel pcCalcRuleModel, PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
        super(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
    }

    @Override
    protected String multiModelCommandRightExpression() {
        String yearDimNumber = pcCalcRuleModel.getYearDimNumber();
        // Both lookups run before the branch. getLastPeriod receives only the current period
        // member, and its result is paired with the offset year to address the prior-year operand.
        String yearByOffset = RuleUtil.getYearByOffset(pcCalcRuleModel.getModelId(), Pair.onePair(pcCalcRuleModel.getYearDimId(), pcCalcRuleModel.getCommonParamMemberId(yearDimNumber)), -1);

        String periodDimNumber = pcCalcRuleModel.getPeriodDimNumber();
        String lastPeriod = RuleUtil.getLastPeriod(pcCalcRuleModel.getModelId(),Pair.onePair(pcCalcRuleModel.getPeriodDimId(), pcCalcRuleModel.getCommonParamMemberId(periodDimNumber)));
        StringBuilder commandExp = new StringBuilder();
        // Both values must be non-empty. jobVoParams and jobVoExpress apply the same test in
        // negated form, so all three builders agree on the branch.
        if (!StringUtils.isEmpty(yearByOffset) && !StringUtils.isEmpty(lastPeriod)) {
            //计算 当期-年初
            StringJoiner lastExpress = new StringJoiner(",");
            lastExpress.add(String.join(",", pcCalcRuleModel.getSourceDimCombination()));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(),yearByOffset));
            lastExpress.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(),lastPeriod));
            String lastYearEnd = lastExpress.toString();
            commandExp.append("(")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)))
                    .append("-")
                    .append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(lastYearEnd))
                    .append(")*").append(getRate());
        }else {
            // When either lookup is empty, the common parameters are logged and only current value
            // times rate is kept.
            LOG.warn("获取财年或者期间为空,参数：" + pcCalcRuleModel.getCommonParam());
            commandExp.append(RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel))).append("*").append(getRate());
        }
        if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
            return commandExp.toString();
        }else {
            // With precision 2 this yields round((cur-lastYearEnd)*rate,2), or round(cur*rate,2)
            // on the fallback path.
            return  "round(" + commandExp+","+ pcCalcLogicEntiesPageVo.getPrecision()+")";
        }
    }

    @Override
    protected String[] jobVoParams() {
        Function<String,String> f = BizModelErInitHelper::convertFieldName;
        // The metric fields are joined once and appended to both compute expressions, so the two
        // operands read the same fields.
        String metricField = String.join(",", pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), f));
        StringJoiner now = new StringJoiner(",");
        now.add(pcCalcRuleModel.modelExpress())
                .add(getCurrentYearAndPeriod(f, pcCalcRuleModel))
                .add(metricField);
        StringJoiner lastExpress = new StringJoiner(",");
        lastExpress.add(pcCalcRuleModel.modelExpress());
        String source = String.join(",", pcCalcRuleModel.getSourceDimCombination(f));
        lastExpress.add(source);
        String yearDimNumber = pcCalcRuleModel.getYearDimNumber();
        String yearByOffset = RuleUtil.getYearByOffset(pcCalcRuleModel.getModelId(), Pair.onePair(pcCalcRuleModel.getYearDimId(), pcCalcRuleModel.getCommonParamMemberId(yearDimNumber)), -1);
        // The year is appended before the branch below; the branch only uses it when it is not empty.
        lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getYearDimNumber()), yearByOffset));
        String periodDimNumber = pcCalcRuleModel.getPeriodDimNumber();
        String lastPeriod = RuleUtil.getLastPeriod(pcCalcRuleModel.getModelId(),Pair.onePair(pcCalcRuleModel.getPeriodDimId(), pcCalcRuleModel.getCommonParamMemberId(periodDimNumber)));
        // yearByOffset and lastPeriod pick the branch, as in jobVoExpress, so the parameter count
        // matches the placeholder count. The command expression uses the same test.
        if (StringUtils.isEmpty(yearByOffset) || StringUtils.isEmpty(lastPeriod)) {
            // Only the current-value parameter, for the currentPeriodCalc() fallback.
            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(now)
            };
        }else{
            // The period member and metric fields complete the prior-year operand; its year member
            // was appended before the branch.
            lastExpress.add(PcCalcRuleHelper.atSign(f.apply(pcCalcRuleModel.getPeriodDimNumber()), lastPeriod));
            lastExpress.add(metricField);
            String lastYearEnd = lastExpress.toString();
            // Order matters: the current value fills the first ? and the prior-year value fills
            // the second in (?-?).
            return new String[]{
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(now),
                    RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(lastYearEnd)
            };
        }
    }

    @Override
    protected String jobVoExpress() {
        // Both lookups are recomputed here rather than shared with jobVoParams, so the two methods
        // pick the same branch only while RuleUtil returns the same values on each call.
        String periodDimNumber = pcCalcRuleModel.getPeriodDimNumber();
        String lastPeriod = RuleUtil.getLastPeriod(pcCalcRuleModel.getModelId(),Pair.onePair(pcCalcRuleModel.getPeriodDimId(), pcCalcRuleModel.getCommonParamMemberId(periodDimNumber)));
        String yearByOffset = RuleUtil.getYearByOffset(pcCalcRuleModel.getModelId(), Pair.onePair(pcCalcRuleModel.getYearDimId(), pcCalcRuleModel.getCommonParamMemberId(pcCalcRuleModel.getYearDimNumber())), -1);
        if (StringUtils.isEmpty(yearByOffset) || StringUtils.isEmpty(lastPeriod)) {
            return currentPeriodCalc();
        }else {
            // Precision 3 gives ROUND((?-?)*rate,3); a null precision gives (?-?)*rate.
            if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
                return String.format("(?-?)*%s", getRate());
            }
            return String.format("ROUND((?-?)*%s,%s)", getRate(), pcCalcLogicEntiesPageVo.getPrecision());
        }
    }
}
