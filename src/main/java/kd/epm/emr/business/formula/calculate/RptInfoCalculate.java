/*
 * Evaluates the rptinfo formula through RptInfoFormulaHelper only when it is a RptInfoFormula with
 * exactly four parameters. Otherwise it sets an InvalidParamException whose localized message
 * reports the actual count.
 */
package kd.epm.emr.business.formula.calculate;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.formula.model.RptInfoFormula;
import kd.epm.emr.business.report.helper.RptInfoFormulaHelper;
import kd.epm.epbs.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamList;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public class RptInfoCalculate extends ExcelFormulaCalculate {
    @Override
    protected void calculateFormula(IFormula f) {
        ParamList pl = f.getParamList();
        //参数个数须为4个,否则设置异常。
        if (pl.size() == 4 && f instanceof RptInfoFormula) {
            f.setValue(RptInfoFormulaHelper.calculate(_ctx, (RptInfoFormula) f));
        } else {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("rptinfo函数只能有4个参数，但当前设置了%1$s个。", "RptInfoCalculate_0", "epm-emr-business", new Object[0]), pl.size())));
        }

    }
}
