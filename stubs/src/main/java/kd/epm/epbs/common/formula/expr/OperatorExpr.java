// Stand-in for the host platform: an operator in a formula (binary + - * / ^ & = <> < > <= >=, unary - and %, parentheses).
package kd.epm.epbs.common.formula.expr;

import java.util.ArrayList;
import java.util.List;

public class OperatorExpr extends Expression {
    private final String operator;
    private final List<Object> operands = new ArrayList<>();

    /** operator "()" is a parenthesised expression, "-u" a negation, "%" a percent. */
    public OperatorExpr(String operator, Expression... operands) {
        this.operator = operator;
        for (Expression e : operands) {
            this.operands.add(e);
        }
    }

    public String getOperator() {
        return operator;
    }

    public Expression getOperand(int i) {
        return (Expression) operands.get(i);
    }

    @Override
    public List<Object> children() {
        return operands;
    }

    @Override
    public String toString() {
        switch (operator) {
            case "()":
                return "(" + operands.get(0) + ")";
            case "-u":
                return "-" + operands.get(0);
            case "%":
                return operands.get(0) + "%";
            default:
                return operands.get(0) + operator + operands.get(1);
        }
    }
}
