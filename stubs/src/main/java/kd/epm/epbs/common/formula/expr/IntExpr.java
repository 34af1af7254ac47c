// Stand-in for the host platform: a whole number in a formula.
package kd.epm.epbs.common.formula.expr;

public class IntExpr extends Expression {
    private final long value;

    public IntExpr(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
