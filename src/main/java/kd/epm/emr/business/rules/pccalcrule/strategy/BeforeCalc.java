/*
 * Builds the expressions for the rule that multiplies the current period's pre-calculation value
 * by a rate. It builds two forms: a multi-model command right-hand side, and a job expression with
 * its parameters. Both read the rule model and logic entry held by the base class. The precision
 * on the entry decides whether the command result is wrapped in round.
 */
package kd.epm.emr.business.rules.pccalcrule.strategy;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;

/**
 * 本期算前值乘以比例
 */
public class BeforeCalc extends AbstractPcCalcStrategy{

    public BeforeCalc(PcCalcRuleModel pcCalcRuleModel, PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
        super(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
    }

    @Override
    protected String multiModelCommandRightExpression() {
        // A null precision leaves the product unrounded; with precision 2 the result reads
        // round(<V expression>*<rate>,2).
        if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
            return String.format("%s*%s",
                    RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)),
                    getRate());
        }else {
            return String.format("round(%s*%s,%s)",
                    RuleScriptElementEnum.SCRIPT_ELEMENT_V_EXPRESSION.supplyScript(getCurrentYearAndPeriod(pcCalcRuleModel)),
                    getRate(), pcCalcLogicEntiesPageVo.getPrecision());
        }
    }

    @Override
    protected String jobVoExpress() {
        return currentPeriodCalc();
    }

    @Override
    protected String[] jobVoParams() {
        // The job side passes every dimension and field number through convertFieldName, while the
        // command side above uses the raw numbers.
        Function<String,String> f = BizModelErInitHelper::convertFieldName;
        String yearAndPeriod = getCurrentYearAndPeriod(f, pcCalcRuleModel);
        List<String> fields = pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), f);
        // One compute parameter, comma-joined: model expression, then current year and period,
        // then the selected metric fields.
        String nowExpress = new StringJoiner(",")
                .add(pcCalcRuleModel.modelExpress())
                .add(yearAndPeriod)
                .add(String.join(",", fields))
                .toString();
        return new String[]{
                RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(nowExpress)
        };
    }

}
