// Stand-in for the host platform: parses Excel-like formulas ("=" optional) into expressions: numbers, "texts", cell
// references and areas, function calls, operators with Excel precedence (comparison < & < + - < * / < ^ < unary - < %).
package kd.epm.epbs.common.formula;

import java.math.BigDecimal;
import java.util.function.Consumer;

import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.OperatorExpr;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;

public class ExcelFormulaParserHelper {
    private final String text;
    private int pos;

    private ExcelFormulaParserHelper(String text) {
        this.text = text;
    }

    public static Expression parse(String formula) {
        if (formula == null) {
            throw new ParseException("empty formula");
        }
        String f = formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        ExcelFormulaParserHelper p = new ExcelFormulaParserHelper(f);
        Expression e = p.comparison();
        p.skipSpaces();
        if (p.pos < p.text.length()) {
            throw new ParseException("unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos + " in " + formula);
        }
        return e;
    }

    /** Visits the expression and every sub-expression, parents first. */
    public static void walk(Expression expr, Consumer<Expression> visitor) {
        if (expr == null) {
            return;
        }
        visitor.accept(expr);
        for (Object child : expr.children().toArray()) {
            if (child instanceof Expression) {
                walk((Expression) child, visitor);
            }
        }
    }

    private Expression comparison() {
        Expression left = concat();
        while (true) {
            String op = peekOp("<=", ">=", "<>", "!=", "==", "=", "<", ">");
            if (op == null) {
                return left;
            }
            left = new OperatorExpr(op, left, concat());
        }
    }

    private Expression concat() {
        Expression left = additive();
        while (peekOp("&") != null) {
            left = new OperatorExpr("&", left, additive());
        }
        return left;
    }

    private Expression additive() {
        Expression left = term();
        while (true) {
            String op = peekOp("+", "-");
            if (op == null) {
                return left;
            }
            left = new OperatorExpr(op, left, term());
        }
    }

    private Expression term() {
        Expression left = power();
        while (true) {
            String op = peekOp("*", "/");
            if (op == null) {
                return left;
            }
            left = new OperatorExpr(op, left, power());
        }
    }

    private Expression power() {
        Expression left = unary();
        while (peekOp("^") != null) {
            left = new OperatorExpr("^", left, unary());
        }
        return left;
    }

    private Expression unary() {
        if (peekOp("-") != null) {
            return new OperatorExpr("-u", unary());
        }
        if (peekOp("+") != null) {
            return unary();
        }
        Expression e = primary();
        while (peekOp("%") != null) {
            e = new OperatorExpr("%", e);
        }
        return e;
    }

    private Expression primary() {
        skipSpaces();
        if (pos >= text.length()) {
            throw new ParseException("unexpected end of formula: " + text);
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Expression e = comparison();
            expect(')');
            return new OperatorExpr("()", e);
        }
        if (c == '"' || c == '\'') {
            return string(c);
        }
        if (Character.isDigit(c) || c == '.') {
            return number();
        }
        if (Character.isLetter(c) || c == '$' || c == '_' || c == '@') {
            return name();
        }
        throw new ParseException("unexpected '" + c + "' at " + pos + " in " + text);
    }

    private Expression string(char quote) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) {
                throw new ParseException("unclosed text in " + text);
            }
            char c = text.charAt(pos++);
            if (c == quote) {
                if (pos < text.length() && text.charAt(pos) == quote) {
                    sb.append(quote);
                    pos++;
                    continue;
                }
                return new StringExpr(sb.toString());
            }
            sb.append(c);
        }
    }

    private Expression number() {
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        String n = text.substring(start, pos);
        return n.contains(".") ? new NumberExpr(new BigDecimal(n)) : new IntExpr(Long.parseLong(n));
    }

    private Expression name() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (Character.isLetterOrDigit(c) || c == '$' || c == '_' || c == '.' || c == '@' || c == ':') {
                pos++;
            } else {
                break;
            }
        }
        String name = text.substring(start, pos);
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            FunctionExpr f = new FunctionExpr(name.toUpperCase());
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == ')') {
                pos++;
                return f;
            }
            while (true) {
                f.getParameters().add(comparison());
                skipSpaces();
                if (pos < text.length() && text.charAt(pos) == ',') {
                    pos++;
                    continue;
                }
                expect(')');
                return f;
            }
        }
        if (name.contains(":")) {
            return new AreaExpr(name);
        }
        if (name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE")) {
            FunctionExpr f = new FunctionExpr(name.toUpperCase());
            f.setBare(true);
            return f;
        }
        return new ReferenceExpr(name);
    }

    private String peekOp(String... ops) {
        skipSpaces();
        for (String op : ops) {
            if (text.startsWith(op, pos)) {
                pos += op.length();
                return op;
            }
        }
        return null;
    }

    private void expect(char c) {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new ParseException("'" + c + "' expected at " + pos + " in " + text);
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
