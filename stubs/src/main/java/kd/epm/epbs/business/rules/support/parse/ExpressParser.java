// Stand-in for the host platform: turns a formula into its function calls (registered formula classes, V, or plain calls)
// and its abstract form, where each outermost call is replaced by a code of the encoder.
package kd.epm.epbs.business.rules.support.parse;

import java.util.List;

import kd.epm.epbs.business.formula.model.excelformula.NormalFormula;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.register.FormulaRegister;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.ParseException;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.OperatorExpr;
import kd.epm.epbs.common.util.Pair;

public class ExpressParser {
    /** Abstract form and outermost calls of a formula. */
    public Pair<String, List<IFormula>> parseForArt(String formula, EncoderService coder) {
        ExpressStatus status = parse(formula, coder, null);
        // each outermost call is known by its code (the id the check results and the list columns key its value by)
        for (int i = 0; i < status.getCodes().size(); i++) {
            ((NormalFormula) status.getTopFormulas().get(i)).setUUID(status.getCodes().get(i));
        }
        return Pair.onePair(status.getParseExpr(), status.getTopFormulas());
    }

    public ExpressStatus parse(String formula, EncoderService coder, FormulaPoolManager pool) {
        Expression expr = ExcelFormulaParserHelper.parse(formula);
        ExpressStatus status = new ExpressStatus(formula, expr);
        ExcelFormulaParserHelper.walk(expr, e -> {
            if (e instanceof FunctionExpr) {
                IFormula f = newFormula((FunctionExpr) e);
                status.getFormulas().put((FunctionExpr) e, f);
                if (pool != null) {
                    pool.add(f);
                }
            }
        });
        status.setParseExpr(toAbstract(expr, status, coder));
        return status;
    }

    private String toAbstract(Expression e, ExpressStatus status, EncoderService coder) {
        if (e instanceof FunctionExpr) {
            String code = coder.getCode();
            status.getTopFormulas().add(status.getFormulas().get(e));
            status.getCodes().add(code);
            return code;
        }
        if (e instanceof OperatorExpr) {
            OperatorExpr op = (OperatorExpr) e;
            switch (op.getOperator()) {
                case "()":
                    return "(" + toAbstract(op.getOperand(0), status, coder) + ")";
                case "-u":
                    return "-" + toAbstract(op.getOperand(0), status, coder);
                case "%":
                    return toAbstract(op.getOperand(0), status, coder) + "%";
                default:
                    String left = toAbstract(op.getOperand(0), status, coder);
                    return left + op.getOperator() + toAbstract(op.getOperand(1), status, coder);
            }
        }
        return e.toString();
    }

    private IFormula newFormula(FunctionExpr e) {
        String name = e.getFuncionName();
        NormalFormula f;
        Class<? extends NormalFormula> cls = FormulaRegister.get().getFormulaClass(name);
        try {
            f = cls != null ? cls.getConstructor().newInstance() : VFormula.NAME.equals(name) ? new VFormula() : new NormalFormula(name);
        } catch (ReflectiveOperationException ex) {
            throw new ParseException("cannot create formula " + name + ": " + ex);
        }
        if (f.getName() == null) {
            f.setName(name);
        }
        for (Object p : e.getParameters()) {
            f.getParamList().add(new ParamItem(p));
        }
        return f;
    }
}
