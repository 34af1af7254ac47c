// Stand-in for the host platform: a quoted text in a formula.
package kd.epm.epbs.common.formula.expr;

public class StringExpr extends Expression {
    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
