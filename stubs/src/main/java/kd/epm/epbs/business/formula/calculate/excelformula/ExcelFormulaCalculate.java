// Stand-in for the host platform: calculator of one function: gets the calls of that function and fills their values.
package kd.epm.epbs.business.formula.calculate.excelformula;

import java.util.List;

import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.rules.support.formulas.IFormula;

public abstract class ExcelFormulaCalculate {
    protected ICalContext _ctx;

    public void calculate(List<IFormula> formulas, ICalContext ctx) {
        this._ctx = ctx;
        for (IFormula f : formulas) {
            try {
                calculateFormula(f);
            } catch (RuntimeException e) {
                f.setException(e);
            }
        }
    }

    protected abstract void calculateFormula(IFormula f);
}
