// Stand-in for the host platform: a formula added for calculation: its expression, its function calls, and its abstract form (calls replaced by codes).
package kd.epm.epbs.business.rules.support.parse;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

public class ExpressStatus {
    private final String formula;
    private final Expression expression;
    private final Map<FunctionExpr, IFormula> formulas = new IdentityHashMap<>();
    private final List<IFormula> topFormulas = new ArrayList<>();
    private final List<String> codes = new ArrayList<>();
    private String parseExpr;

    public ExpressStatus(String formula, Expression expression) {
        this.formula = formula;
        this.expression = expression;
    }

    public String getFormula() {
        return formula;
    }

    public Expression getExpression() {
        return expression;
    }

    public Map<FunctionExpr, IFormula> getFormulas() {
        return formulas;
    }

    /** The outermost calls, in the order of their codes. */
    public List<IFormula> getTopFormulas() {
        return topFormulas;
    }

    public List<String> getCodes() {
        return codes;
    }

    /** The abstract expression, e.g. A+B=C. */
    public String getParseExpr() {
        return parseExpr;
    }

    void setParseExpr(String parseExpr) {
        this.parseExpr = parseExpr;
    }

    /** The codes of the outermost calls. */
    public List<String> getChildParseExpr() {
        return codes;
    }
}
