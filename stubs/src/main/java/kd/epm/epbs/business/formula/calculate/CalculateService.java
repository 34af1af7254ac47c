// Stand-in for the host platform: calculates formulas: collects their function calls, runs the registered calculators and the
// V function (sums a business model's values in the store), then evaluates the expressions (arithmetic, comparisons, IF, SUM,
// ROUND, ABS, MAX, MIN, AVERAGE, AND, OR, NOT; cell references through the context's data provider). A V call takes the
// context's org and common members on the dimensions it does not name.
package kd.epm.epbs.business.formula.calculate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.formula.register.FormulaRegister;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.expr.AreaExpr;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.formula.expr.OperatorExpr;
import kd.epm.epbs.common.formula.expr.ReferenceExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class CalculateService {
    private final ICalContext ctx;
    private final FormulaPoolManager poolMng = new FormulaPoolManager();
    private final ExpressParser parser = new ExpressParser();
    private final EncoderService coder = new EncoderService();
    private final Map<String, Object> resultMap = new LinkedHashMap<>();
    private final Map<String, String> formulaOldString2UUID = new HashMap<>();
    private boolean collectChildParseExpr;

    public CalculateService(ICalContext ctx) {
        this.ctx = ctx;
    }

    public ICalContext get_ctx() {
        return ctx;
    }

    public FormulaPoolManager getPoolMng() {
        return poolMng;
    }

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    /** Text of each added call -> its id. */
    public Map<String, String> getFormulaOldString2UUID() {
        return formulaOldString2UUID;
    }

    public void setCollectChildParseExpr(boolean collectChildParseExpr) {
        this.collectChildParseExpr = collectChildParseExpr;
    }

    public ExpressStatus addCalculateExpress(String formula) {
        coder.reset();
        ExpressStatus status = parser.parse(formula, coder, poolMng);
        for (IFormula f : status.getFormulas().values()) {
            formulaOldString2UUID.put(f.toString(), f.getUUID());
        }
        return status;
    }

    /** A formula of a sheet cell (its axis); cell references read the context's data provider. */
    public ExpressStatus addCalculateExpress4Book(String formula, String axis, boolean withRef, boolean strict) {
        return addCalculateExpress(formula);
    }

    /** Calculates every call not calculated yet. */
    public void batchCalculate() {
        for (Map.Entry<String, List<IFormula>> e : poolMng.getAll().entrySet()) {
            List<IFormula> todo = new ArrayList<>();
            for (IFormula f : e.getValue()) {
                if (!f.isCalculated()) {
                    todo.add(f);
                }
            }
            if (todo.isEmpty()) {
                continue;
            }
            Class<? extends ExcelFormulaCalculate> cls = FormulaRegister.get().getCalculator(e.getKey());
            if (cls != null) {
                try {
                    cls.getConstructor().newInstance().calculate(todo, ctx);
                } catch (ReflectiveOperationException ex) {
                    todo.forEach(f -> f.setException(new InvalidParamException(ex.toString())));
                }
            } else if (VFormula.NAME.equals(e.getKey())) {
                todo.forEach(this::calculateV);
            }
            for (IFormula f : todo) {
                if (f.isCalculated()) {
                    resultMap.put(f.getKey(), f.getException() != null ? f.getException() : f.getValue());
                }
            }
        }
    }

    /** The value of the formula, or an EvalException when it cannot be evaluated. */
    public Object evalExpress(ExpressStatus status) {
        try {
            return eval(status.getExpression(), status);
        } catch (EvalException e) {
            return e;
        } catch (RuntimeException e) {
            return new EvalException(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /** The abstract expression with the value of each call, e.g. 100+20=120. */
    public String trans2EvalExpress(ExpressStatus status) {
        return render(status.getExpression(), status, true);
    }

    /** The formula text with the calls as they stand now. */
    public String trans2FormulaEexprss(ExpressStatus status) {
        return render(status.getExpression(), status, false);
    }

    public void clear() {
        poolMng.clear();
        resultMap.clear();
        formulaOldString2UUID.clear();
        coder.reset();
    }

    private String render(Expression e, ExpressStatus status, boolean values) {
        if (e instanceof FunctionExpr) {
            IFormula f = status.getFormulas().get(e);
            if (!values) {
                return f.toString();
            }
            Object v;
            try {
                v = eval(e, status);
            } catch (RuntimeException ex) {
                v = ex;
            }
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
        }
        if (e instanceof OperatorExpr) {
            OperatorExpr op = (OperatorExpr) e;
            switch (op.getOperator()) {
                case "()":
                    return "(" + render(op.getOperand(0), status, values) + ")";
                case "-u":
                    return "-" + render(op.getOperand(0), status, values);
                case "%":
                    return render(op.getOperand(0), status, values) + "%";
                default:
                    return render(op.getOperand(0), status, values) + op.getOperator() + render(op.getOperand(1), status, values);
            }
        }
        return e.toString();
    }

    private Object eval(Expression e, ExpressStatus status) {
        if (e instanceof IntExpr) {
            return BigDecimal.valueOf(((IntExpr) e).getValue());
        }
        if (e instanceof NumberExpr) {
            return ((NumberExpr) e).getValue();
        }
        if (e instanceof StringExpr) {
            return ((StringExpr) e).getValue();
        }
        if (e instanceof ReferenceExpr) {
            return cell(((ReferenceExpr) e).getAxis());
        }
        if (e instanceof AreaExpr) {
            AreaExpr a = (AreaExpr) e;
            List<Object> values = new ArrayList<>();
            for (int r = a.getStart_row(); r <= a.getEnd_row(); r++) {
                for (int c = a.getStart_col(); c <= a.getEnd_col(); c++) {
                    ReferenceExpr ref = new ReferenceExpr("A1");
                    ref.setRow(r);
                    ref.setCol(c);
                    values.add(cell(ref.getAxis()));
                }
            }
            return values;
        }
        if (e instanceof OperatorExpr) {
            return operate((OperatorExpr) e, status);
        }
        return function((FunctionExpr) e, status);
    }

    private Object cell(String axis) {
        IExternalDataProvider p = ctx.getExternalDataProvider();
        Object v = p != null && p.containsKey(axis) ? p.get(axis) : null;
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException ex) {
                return v;
            }
        }
        return v instanceof Number ? new BigDecimal(v.toString()) : v;
    }

    private Object operate(OperatorExpr op, ExpressStatus status) {
        String o = op.getOperator();
        if ("()".equals(o)) {
            return eval(op.getOperand(0), status);
        }
        if ("-u".equals(o)) {
            return num(eval(op.getOperand(0), status)).negate();
        }
        if ("%".equals(o)) {
            return num(eval(op.getOperand(0), status)).divide(BigDecimal.valueOf(100));
        }
        Object l = eval(op.getOperand(0), status);
        Object r = eval(op.getOperand(1), status);
        switch (o) {
            case "+":
                return num(l).add(num(r));
            case "-":
                return num(l).subtract(num(r));
            case "*":
                return num(l).multiply(num(r));
            case "/":
                if (num(r).signum() == 0) {
                    throw new EvalException("division by zero");
                }
                return num(l).divide(num(r), 10, RoundingMode.HALF_UP);
            case "^":
                return num(l).pow(num(r).intValue());
            case "&":
                return text(l) + text(r);
            default:
                return compare(o, l, r);
        }
    }

    private Boolean compare(String o, Object l, Object r) {
        int c;
        if (isNumeric(l) && isNumeric(r)) {
            c = num(l).compareTo(num(r));
        } else {
            c = text(l).compareTo(text(r));
        }
        switch (o) {
            case "=":
            case "==":
                return c == 0;
            case "<>":
            case "!=":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }

    private Object function(FunctionExpr e, ExpressStatus status) {
        IFormula f = status.getFormulas().get(e);
        if (f != null && f.isCalculated()) {
            if (f.getException() != null) {
                throw new EvalException(f.getException().getMessage());
            }
            return f.getValue() == null ? BigDecimal.ZERO : f.getValue();
        }
        String name = e.getFuncionName();
        List<Object> args = new ArrayList<>();
        int n = f != null ? f.getParamList().size() : e.getParameters().size();
        for (int i = 0; i < n; i++) {
            final int idx = i;
            args.add((java.util.function.Supplier<Object>) () -> param(e, f, idx, status));
        }
        switch (name) {
            case "TRUE":
                return Boolean.TRUE;
            case "FALSE":
                return Boolean.FALSE;
            case "IF":
                return bool(get(args, 0)) ? get(args, 1) : args.size() > 2 ? get(args, 2) : Boolean.FALSE;
            case "AND":
                for (int i = 0; i < args.size(); i++) {
                    if (!bool(get(args, i))) {
                        return false;
                    }
                }
                return true;
            case "OR":
                for (int i = 0; i < args.size(); i++) {
                    if (bool(get(args, i))) {
                        return true;
                    }
                }
                return false;
            case "NOT":
                return !bool(get(args, 0));
            case "ABS":
                return num(get(args, 0)).abs();
            case "ROUND":
                return num(get(args, 0)).setScale(args.size() > 1 ? num(get(args, 1)).intValue() : 0, RoundingMode.HALF_UP);
            case "SUM":
            case "MAX":
            case "MIN":
            case "AVERAGE":
                List<BigDecimal> nums = new ArrayList<>();
                for (int i = 0; i < args.size(); i++) {
                    flatten(get(args, i), nums);
                }
                return aggregate(name, nums);
            case "V":
                return BigDecimal.ZERO;
            default:
                throw new EvalException("function " + name + " is not supported");
        }
    }

    @SuppressWarnings("unchecked")
    private static Object get(List<Object> args, int i) {
        return ((java.util.function.Supplier<Object>) args.get(i)).get();
    }

    private Object param(FunctionExpr e, IFormula f, int i, ExpressStatus status) {
        Object p;
        if (f != null) {
            ParamItem item = f.getParamList().get(i);
            if (item.isFixed()) {
                return item.getFixedValue();
            }
            p = item.getParam();
        } else {
            p = e.getParameters().get(i);
        }
        return p instanceof Expression ? eval((Expression) p, status) : p;
    }

    private static void flatten(Object v, List<BigDecimal> out) {
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (isNumeric(o)) {
                    out.add(num(o));
                }
            }
        } else if (isNumeric(v)) {
            out.add(num(v));
        }
    }

    private static BigDecimal aggregate(String name, List<BigDecimal> nums) {
        BigDecimal r = nums.isEmpty() ? BigDecimal.ZERO : nums.get(0);
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal b : nums) {
            sum = sum.add(b);
            r = "MAX".equals(name) ? r.max(b) : "MIN".equals(name) ? r.min(b) : r;
        }
        if ("SUM".equals(name)) {
            return sum;
        }
        if ("AVERAGE".equals(name)) {
            return nums.isEmpty() ? BigDecimal.ZERO : sum.divide(BigDecimal.valueOf(nums.size()), 10, RoundingMode.HALF_UP);
        }
        return r;
    }

    private static boolean isNumeric(Object v) {
        if (v == null || v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private static BigDecimal num(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new EvalException("not a number: " + v);
        }
    }

    private static String text(Object v) {
        if (v == null) {
            return "";
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v.toString();
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            return "true".equalsIgnoreCase(((String) v).trim());
        }
        return num(v).signum() != 0;
    }

    /** V("bizModel","Dim.member" or "Dim@member",...[,"metricField"]): the sum of the metric over the matching rows. */
    private void calculateV(IFormula f) {
        if (f.getParamList().isEmpty()) {
            f.setException(new InvalidParamException("V needs a business model"));
            return;
        }
        long modelId = ctx.getModelId();
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = cache.getBizModelByNum(f.getParamList().get(0).toString());
        if (bizModel == null) {
            f.setException(new InvalidParamException("business model not found: " + f.getParamList().get(0)));
            return;
        }
        String metric = null;
        List<QFilter> filters = new ArrayList<>();
        Set<String> named = new HashSet<>();
        for (int i = 1; i < f.getParamList().size(); i++) {
            String p = f.getParamList().get(i).toString();
            if (p.contains("$CELLPOSITION") || p.startsWith("@TMP")) {
                continue;
            }
            String[] kv = p.split("[.@]", 2);
            if (kv.length == 1) {
                metric = kv[0];
                continue;
            }
            String dim = cache.getShortDimNum2DimNum().getOrDefault(kv[0], kv[0]);
            filters.add(new QFilter(dim, "=", kv[1]));
            named.add(dim);
        }
        // dimensions the formula leaves out take the context's members: the org on the entity dimension, the common ones
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            if (ctx.getOrg() != null && d.getDimType() == DimTypeEnum.Entity && named.add(d.getNumber())) {
                filters.add(new QFilter(d.getNumber(), "=", ctx.getOrg()));
            }
        }
        if (ctx.getCalCommonDims() != null) {
            for (CalCommonDim common : ctx.getCalCommonDims()) {
                if (common.getMember() != null && bizModel.getBizModelDim(common.getDimNum()) != null && named.add(common.getDimNum())) {
                    filters.add(new QFilter(common.getDimNum(), "=", common.getMember().getNumber()));
                }
            }
        }
        if (metric == null) {
            metric = bizModel.isMultiAndNotExtModel() ? FacTabFieldDefEnum.FIELD_MONEY.getField() : firstMetric(bizModel);
        }
        if (metric == null) {
            f.setException(new InvalidParamException("no metric field in business model " + bizModel.getNumber()));
            return;
        }
        BizDataModelRequest request = new BizDataModelRequest(modelId, bizModel.getId());
        request.setFilters(filters);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        selects.add(new BizDataModelRequest.SelectField(metric, metric));
        request.setSelects(selects);
        BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
        if (!response.isSuccess()) {
            f.setException(new InvalidParamException(response.getMessage()));
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        try (DataSet ds = response.getData()) {
            if (ds != null) {
                for (Row row : ds) {
                    Object v = row.get(metric);
                    if (v != null && isNumeric(v)) {
                        sum = sum.add(num(v));
                    }
                }
            }
        } catch (Exception e) {
            f.setException(new InvalidParamException(e.getMessage()));
            return;
        } finally {
            BizModelQueryServiceHelper.close(response.getSession());
        }
        f.setValue(sum);
    }

    private static String firstMetric(BizModelBean bizModel) {
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            if (d.isMetric()) {
                return d.getNumber();
            }
        }
        return null;
    }
}
