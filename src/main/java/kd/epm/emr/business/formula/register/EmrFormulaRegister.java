/*
 * Adds the GETPOVDIM and RPTINFO formulas to the shared formula register, pairing each formula
 * name with the class that calculates it and the class that models its parameters.
 */
package kd.epm.emr.business.formula.register;

import kd.epm.emr.business.formula.calculate.GetPovDimCalculate;
import kd.epm.emr.business.formula.calculate.RptInfoCalculate;
import kd.epm.emr.business.formula.model.GetPovDimFormula;
import kd.epm.emr.business.formula.model.RptInfoFormula;
import kd.epm.epbs.business.formula.register.FormulaRegister;
import kd.epm.epbs.business.formula.register.IFormulaRegister;

public class EmrFormulaRegister implements IFormulaRegister {

    @Override
    public void register(FormulaRegister register) {
        register.registerFormula(GetPovDimFormula.NAME, GetPovDimCalculate.class, GetPovDimFormula.class);
        register.registerFormula(RptInfoFormula.FORMULA_NAME, RptInfoCalculate.class, RptInfoFormula.class);
    }
}
