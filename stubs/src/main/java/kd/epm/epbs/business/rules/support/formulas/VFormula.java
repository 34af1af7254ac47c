// Stand-in for the host platform: V("bizModel","Dim.member",...): a value of a business model.
package kd.epm.epbs.business.rules.support.formulas;

import kd.epm.epbs.business.formula.model.excelformula.NormalFormula;

public class VFormula extends NormalFormula {
    public static final String NAME = "V";

    public VFormula() {
        super(NAME);
    }

    public static String getVName() {
        return NAME;
    }
}
