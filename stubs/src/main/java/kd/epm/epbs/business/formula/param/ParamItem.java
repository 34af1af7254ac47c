// Stand-in for the host platform: one parameter of a formula: its expression (texts read without quotes), or a value fixed in its place.
package kd.epm.epbs.business.formula.param;

import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.StringExpr;

public class ParamItem {
    private final Object param;
    private boolean fixed;
    private Object fixedValue;

    public ParamItem(Object param) {
        this.param = param;
    }

    /** The expression (or plain value) of the parameter. */
    public Object getParam() {
        return param;
    }

    /** Replaces the parameter by a fixed value when evaluated. */
    public void fixParam(Object value) {
        this.fixed = true;
        this.fixedValue = value;
    }

    public boolean isFixed() {
        return fixed;
    }

    public Object getFixedValue() {
        return fixedValue;
    }

    /** Text parameters without their quotes; anything else as written. */
    @Override
    public String toString() {
        return param instanceof StringExpr ? ((StringExpr) param).getValue() : String.valueOf(param);
    }

    /** The parameter as it appears in the formula text. */
    public String toFormulaText() {
        return param instanceof Expression ? param.toString() : "\"" + param + "\"";
    }
}
