// Stand-in for the host platform: a decimal number in a formula.
package kd.epm.epbs.common.formula.expr;

import java.math.BigDecimal;

public class NumberExpr extends Expression {
    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
