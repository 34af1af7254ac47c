/*
 * Converts between formula text and the scope objects of an area setting, in both directions.
 * Parsing runs exprStr2FieldScope, then preProcess (which wraps bare text in SUM or DATA), then
 * getDataExpression or the Excel formula parser, then a builder from FieldScopeBuilderFactory.
 * AND/OR condition trees over comparison calls flatten into ScopeEntry lists through
 * getScopeEntries and convertToScopeEntry. Writing runs transScopeInfo2Expr into one trans2*
 * method per mode, and transScopeEntries2Expr folds entries back into nested AND/OR calls.
 * getExprOp and getQCP translate between the operator symbols stored on entries and the function
 * names used in formulas. All methods are static, and the only shared state is the constant
 * function-name sets.
 */
package kd.epm.emr.business.template.expression;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 取数公式与FieldScopeDTO之间转换的帮助类
 *
 */
public class ExpressionTransHelper implements ExpressionConstants {


    private static final Log log = LogFactory.getLog(ExpressionTransHelper.class);


    /**
     * These sets are case-sensitive, so the contains checks in exprStr2FieldScope need exact
     * upper-case names, while matchFunction compares after upper-casing.
     */
    public static final Set<String> FLD_FUNCTIONS = Sets.newHashSet(FLD_FUN_DATA, FLD_FUN_FIXED, FLD_FUN_LIST);
    public static final Set<String> MTR_FUNCTIONS = Sets.newHashSet(MTR_FUN_SUM, MTR_FUN_COUNT, MTR_FUN_AVG, MTR_FUN_MAX, MTR_FUN_MIN);

    /**
     * Union of both families; isSupportedFunction tests whether the text starts with any of them.
     */
    public static final Set<String> ALL_FUNCTIONS = Sets.newHashSet(FLD_FUN_DATA, FLD_FUN_FIXED, FLD_FUN_LIST,
                                                                    MTR_FUN_SUM, MTR_FUN_COUNT, MTR_FUN_AVG, MTR_FUN_MAX, MTR_FUN_MIN);


    /**
     * Parses one cell formula into a FieldScopeDTO, where isMetric selects the aggregate family
     * and otherwise the dimension-mode family applies. Example, non-metric "abc": preProcess gives
     * DATA("abc"), getDataExpression builds DATA with StringExpr abc, the name passes the family
     * check, and DataFieldScopeBuilder returns one "=" entry for abc. Blank input, or a result
     * that is not a function call, returns null. A parsed name outside the chosen family throws.
     */
    public static FieldScopeDTO exprStr2FieldScope(long modelId, long bizModelId, BizModelFieldBean fieldBean, String exprStr, boolean isMetric) throws KDBizException {

        FieldScopeDTO dto = null;

        if (StringUtils.isNotBlank(exprStr)) {

            String preProcessed = preProcess(isMetric, exprStr);

            if(isSupportedFunction(preProcessed)) {
                Expression expression = getDataExpression(preProcessed);

                // Only DATA calls are split by hand, and every other call goes through the formula
                // parser. Any parser exception is logged and rethrown as a KDBizException carrying
                // the text.
                if (expression == null) {
                    try{
                        expression = ExcelFormulaParserHelper.parse(preProcessed);
                    } catch (Exception e) {
                        log.error("ExpressionTransHelper#exprStr2FieldScope " + preProcessed, e);
                        throw new KDBizException(ResManager.loadKDString("表达式解析错误：%s", "ExpressionTransHelper_1", "epm-emr-business", preProcessed));
                    }
                }

                if (expression instanceof FunctionExpr) {
                    FunctionExpr func = (FunctionExpr) expression;
                    String funcName = func.getFuncionName();

                    // && binds tighter than ||, so this reads: metric needs an aggregate name,
                    // non-metric needs DATA, FIXED or LIST.
                    if ((isMetric && !MTR_FUNCTIONS.contains(funcName)) || !isMetric && !FLD_FUNCTIONS.contains(funcName)) {
                        throw new KDBizException(ResManager.loadKDString("表达式错误。", "ExpressionTransHelper_2", "epm-emr-business"));
                    }

                    dto = FieldScopeBuilderFactory.createBuilder(funcName).build(new ExpressionContext(modelId, bizModelId, fieldBean, funcName), expression);
                }
            }
        }

        return dto;
    }

    /**
     * Trims the text and, unless it is already a call of one of the family's functions, wraps it
     * as a quoted argument. Metric "amount" becomes SUM("amount") and non-metric "A01" becomes
     * DATA("A01"). A call of the other family is wrapped too, so FIXED(x) in metric mode becomes
     * SUM("FIXED(x)"). Null or blank input comes back unchanged.
     */
    public static String preProcess(boolean isMetric, String exprStr) {
        String preProcessed = exprStr;
        if(StringUtils.isNotBlank(exprStr)) {

            preProcessed = exprStr.trim();

            if (isMetric) {
                if (!matchFunctions(MTR_FUNCTIONS, preProcessed)) {
                    preProcessed = "SUM(\"" + preProcessed + "\")";
                }
            } else {
                if (!matchFunctions(FLD_FUNCTIONS, preProcessed)) {
                    preProcessed = "DATA(\"" + preProcessed + "\")";
                }
            }
        }
        return preProcessed;
    }



    /**
     * Builds a DATA FunctionExpr without the formula parser, taking everything between the first
     * parenthesis and the final character as the single argument. Matching ignores case, but the
     * built name is always DATA. Returns null for blank text or text that is not a DATA call, and
     * any exception while cutting the text becomes a KDBizException.
     */
    public static Expression getDataExpression(String str) {

        Expression expression = null;

        if (StringUtils.isNotBlank(str)) {

            String trimmed = str.trim();

            if (matchFunction(FLD_FUN_DATA, trimmed)) {

                try{
                    String content = trimmed.substring(FLD_FUN_DATA.length() + 1, trimmed.length() - 1);

                    // Example: DATA("A01") gives content "A01" with quotes, and this step strips
                    // both ends to A01. DATA(A01") has only a trailing quote, which the next check
                    // removes.
                    if (content.startsWith("\"")) {
                        content = content.substring(1, content.length() - 1);
                    }

                    if (content.endsWith("\"")) {
                        content = content.substring(0, content.length() - 1);
                    }

                    FunctionExpr expr =new FunctionExpr(FLD_FUN_DATA);
                    expr.setParameters(Lists.newArrayList(new StringExpr(content)));
                    expression = expr;

                } catch (Exception e) {
                    log.error("ExpressionTransHelper#getDataExpression " + str, e);
                    throw new KDBizException(ResManager.loadKDString("表达式解析错误：%s", "ExpressionTransHelper_1", "epm-emr-business", str));
                }
            }
        }

        return expression;
    }

    /**
     * Prefix test only, ignoring case; unlike matchFunction it does not look for parentheses.
     */
    public static boolean isSupportedFunction(String str) {
        if(StringUtils.isNotBlank(str)) {
            return ALL_FUNCTIONS.stream().anyMatch(str.trim().toUpperCase(Locale.ENGLISH)::startsWith);
        }
        return false;
    }

    /**
     * Copies the float flag and offset, then the sum flag, sum title and scope list when a
     * FieldScope exists; it does nothing if either argument is null.
     */
    public static void setDTOValues(IScopeInfo scopeInfo, FieldScopeDTO dto) {
        if(scopeInfo !=null && dto != null) {
            dto.setFloat(scopeInfo.isFloat());
            dto.setFloatStartPos(scopeInfo.getFloat_offset());

            FieldScope fs = scopeInfo.getFieldScope();
            if(fs!= null){
                dto.setSum(fs.isSum());
                dto.setSumTitle(fs.getSumTitle());
                dto.setScopes(fs.getScopes());
            }
        }
    }

    /**
     * Flattens nested AND calls into the scopes list in parameter order and returns the same list.
     * Non-function AND/OR parameters are skipped; a comparison directly under OR is marked isOr,
     * as transScopeEntries2Expr writes it. AND/OR must be upper case, while the other operators
     * match in any case. Unknown names throw.
     */
    public static List<FieldScope.ScopeEntry> getScopeEntries(List<FieldScope.ScopeEntry> scopes, FunctionExpr func) {
        if(scopes != null && func != null){
            if(AND.equals(func.getFuncionName()) || OR.equals(func.getFuncionName())){
                for(Object param : func.getParameters()){
                    if(param instanceof FunctionExpr) {
                        FunctionExpr paramFunc = (FunctionExpr)param;
                        getScopeEntries(scopes, paramFunc);
                        // Example: OR(eq("a"),eq("b")) yields two entries, both marked isOr. The
                        // first entry's flag is never read when writing back, because that entry
                        // starts the chain.
                        if (OR.equals(func.getFuncionName()) && isLogicalOp(paramFunc.getFuncionName())) scopes.get(scopes.size() - 1).setOr(true);
                    }
                }
            }else if(isLogicalOp(func.getFuncionName())){
                scopes.add(convertToScopeEntry(func));
            }else{
                throw new KDBizException(ResManager.loadKDString("不支持的运算符: %s", "ExpressionTransHelper_5", "epm-emr-business", func.getFuncionName()));
            }
        }
        return scopes;
    }

    /**
     * Builds one entry from a comparison call. The lower-cased name goes through getQCP, so
     * unknown names throw. in and not in join every parameter with commas, while other operators
     * take only the first. Example: IN("a","b") gives cp in with value and display value a,b, and
     * eq("x") gives = and x. A call without parameters yields an entry with only cp set.
     */
    public static FieldScope.ScopeEntry convertToScopeEntry(FunctionExpr func) {
        FieldScope.ScopeEntry entry = new FieldScope.ScopeEntry();
        if (func != null && func.getFuncionName() != null) {
            entry.setCp(getQCP(func.getFuncionName().toLowerCase(Locale.ENGLISH)));
            if (CollectionUtils.isNotEmpty(func.getParameters())) {
                String value = "";
                if(isMultiValueCp(entry.getCp()) && func.getParameters() instanceof Collection){
                    StringJoiner sj = new StringJoiner(",");
                    for(Object p : func.getParameters()){
                        sj.add(getStringValue(p));
                    }
                    value = sj.toString();
                }else{
                    value = getStringValue(func.getParameters().get(0));
                }
                entry.setDispValue(value);
                entry.setValue(value);
            }
        }

        return entry;
    }

    /**
     * Membership in the twelve comparison names, ignoring case, so EQ and eq both count.
     */
    public static boolean isLogicalOp(String funcName) {
        return EQ.equalsIgnoreCase(funcName) || NOT_EQ.equalsIgnoreCase(funcName) || IN.equalsIgnoreCase(funcName)
                || NOT_IN.equalsIgnoreCase(funcName) || LIKE.equalsIgnoreCase(funcName) || NOT_LIKE.equalsIgnoreCase(funcName)
                || GT.equalsIgnoreCase(funcName) || GTE.equalsIgnoreCase(funcName) || LT.equalsIgnoreCase(funcName)
                || LTE.equalsIgnoreCase(funcName) || IS_NULL.equalsIgnoreCase(funcName) || NOT_NULL.equalsIgnoreCase(funcName);
    }


    /**
     * Writes a formula for one area cell, choosing by priority. Metric always gives SUM, then a
     * floating area gives LIST, then a summing scope gives FIXED, then any scopes give DATA. In
     * every other case, including a null scopeInfo, the result is an empty string.
     */
    public static String transScopeInfo2Expr(Long modelId, boolean isMetric, boolean listMode, List<String> floatStartPosList, IScopeInfo scopeInfo) {

        if(scopeInfo != null) {
            FieldScope fieldScope = scopeInfo.getFieldScope();
            if(isMetric){
                return trans2MetricExpr(scopeInfo);

            }else if(scopeInfo.isFloat()) {
                return trans2ListExpr(listMode, floatStartPosList, scopeInfo);

            }else if(fieldScope != null){

                if(fieldScope.isSum()) {
                    return trans2FixedExpr(fieldScope);

                }else if(CollectionUtils.isNotEmpty(fieldScope.getScopes())){
                    return trans2DataExpr(fieldScope);
                }
            }
        }
        return "";
    }

    private static String trans2ListExpr(boolean listMode, List<String> floatStartPosList, IScopeInfo scopeInfo) {

        if(scopeInfo == null) return null;

        // listMode drops the start-position argument; otherwise the second argument names the
        // float start position.
        String exprFormat = listMode ? "LIST(%s)" : "LIST(%s,\"%s\")";

        // Without scopes the condition is the empty string literal, giving LIST("").
        String scope = "\"\"";
        FieldScope fieldScope = scopeInfo.getFieldScope();

        if(fieldScope != null && CollectionUtils.isNotEmpty(fieldScope.getScopes())) {
            scope = transScopeEntries2Expr(fieldScope.getScopes());

        } else if(scopeInfo.getRowColDimensionEntry() != null && scopeInfo.getRowColDimensionEntry().getDimension() != null &&
                CollectionUtils.isNotEmpty(scopeInfo.getRowColDimensionEntry().getMembers())) {

            // A row/column dimension with members and no scopes returns a localized not-supported
            // message in place of an expression.
            return ResManager.loadKDString("暂不支持表达式", "ExpressionTransHelper_3", "epm-emr-business");
        }


        String startPos = null;
        // The float offset counts back from the end of the list: with three positions, offset 0
        // picks the last and offset 2 the first. A null list, an offset outside the list, or
        // listMode leaves startPos null, which String.format writes as the text null.
        if (!listMode && floatStartPosList != null && scopeInfo.getFloat_offset() >= 0 && scopeInfo.getFloat_offset() < floatStartPosList.size()) {
            startPos = floatStartPosList.get(0); //默认从起始位置开始

            if (scopeInfo.getFloat_offset() >= 0) {
                try {
                    startPos = floatStartPosList.get(floatStartPosList.size() - scopeInfo.getFloat_offset() - 1);
                } catch (Exception e) {
                }
            }
        }

        return listMode ? String.format(exprFormat, scope) : String.format(exprFormat, scope, startPos);

    }

    /**
     * Example: sum title Total with one "=" entry for a gives FIXED("Total",eq("a")); without
     * scopes only the title is written.
     */
    private static String trans2FixedExpr(FieldScope fieldScope) {

        if(fieldScope != null) {

            if (CollectionUtils.isNotEmpty(fieldScope.getScopes())) {
                String exprFormat = "FIXED(\"%s\",%s)";
                return String.format(exprFormat, fieldScope.getSumTitle(), transScopeEntries2Expr(fieldScope.getScopes()));

            } else {
                return String.format("FIXED(\"%s\")", fieldScope.getSumTitle());
            }
        }

        return null;
    }



    /**
     * Writes DATA with the value that CondFilterHelper.getSingleValue extracts from the scope, in
     * quotes.
     */
    public static String trans2DataExpr(FieldScope fieldScope) {
        return String.format("DATA(\"%s\")", CondFilterHelper.getSingleValue(fieldScope));
    }

    /**
     * Same LIST form as listMode, with no float check; returns null when there are no scopes.
     */
    public static String trans2ScopeExpr(FieldScope fieldScope) {

        if(fieldScope != null && CollectionUtils.isNotEmpty(fieldScope.getScopes())) {
            return String.format("LIST(%s)", transScopeEntries2Expr(fieldScope.getScopes()));
        }
        return null;
    }

    /**
     * Always writes SUM, whatever aggregate the cell was parsed from, with the cell number as the
     * first argument. Example: number amt with one entry "=" x gives SUM("amt",eq("x")).
     */
    public static String trans2MetricExpr(IScopeInfo scopeInfo) {

        if(scopeInfo == null) return null;

        FieldScope fieldScope = scopeInfo.getFieldScope();
        boolean hasScopes = fieldScope !=null && CollectionUtils.isNotEmpty(fieldScope.getScopes());

        if(hasScopes){
            String exprFormat = "%s(\"%s\",%s)";
            return String.format(exprFormat, MTR_FUN_SUM, scopeInfo.getNumber(), transScopeEntries2Expr(fieldScope.getScopes()));

        }else {
            String exprFormat = "%s(\"%s\")";
            return String.format(exprFormat, MTR_FUN_SUM, scopeInfo.getNumber());
        }
    }


    /**
     * Folds entries left to right, each new comparison wrapping everything before it. An entry's
     * isOr picks OR, otherwise AND. Example: [= a, = b with isOr, > 5] gives
     * AND(OR(eq("a"),eq("b")),gt("5")). Values are quoted as stored, and an empty or null list
     * returns null.
     */
    public static String transScopeEntries2Expr(List<FieldScope.ScopeEntry> scopeEntries) {
        String expr = null;

        if(CollectionUtils.isNotEmpty(scopeEntries)) {
            String exprFormat = "%s(\"%s\")";
            for(FieldScope.ScopeEntry entry : scopeEntries){

                if (expr == null) {
                    expr = String.format(exprFormat, getExprOp(entry.getCp()), entry.getValue());

                } else{
                    String nextExpr = String.format(exprFormat, getExprOp(entry.getCp()), entry.getValue());
                    expr = entry.isOr() ? String.format("OR(%s,%s)", expr, nextExpr) : String.format("AND(%s,%s)", expr, nextExpr);
                }

            }
        }

        return expr;
    }

    /**
     * Maps a stored comparison symbol to its formula name, and both <> and != become noteq. Null
     * or empty input is returned as is; any other unknown symbol throws.
     */
    public static String getExprOp(String qcp) {
        String translated = qcp;

        if (StringUtils.isNotEmpty(qcp)) {
            switch (qcp) {
                case "=":
                    translated = EQ;
                    break;
                case "<>":
                case "!=":
                    translated = NOT_EQ;
                    break;
                case "in":
                    translated = IN;
                    break;
                case "not in":
                    translated = NOT_IN;
                    break;
                case "like":
                    translated = LIKE;
                    break;
                case "not like":
                    translated = NOT_LIKE;
                    break;
                case ">":
                    translated = GT;
                    break;
                case ">=":
                    translated = GTE;
                    break;
                case "<":
                    translated = LT;
                    break;
                case "<=":
                    translated = LTE;
                    break;
                case "is null":
                    translated = IS_NULL;
                    break;
                case "is not null":
                    translated = NOT_NULL;
                    break;

                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的QCP: %s", "ExpressionTransHelper_4", "epm-emr-business", qcp));
            }
        }
        return translated;
    }

    /**
     * Inverse of getExprOp, so a stored <> comes back as != after a round trip. Expects lower-case
     * names. A null name throws NullPointerException from the string switch, and unknown names
     * throw KDBizException.
     */
    public static String getQCP(String expOp) {
        switch (expOp) {
            case EQ:
                return "=";
            case NOT_EQ:
                return "!=";
            case IN:
                return "in";
            case NOT_IN:
                return "not in";
            case LIKE:
                return "like";
            case NOT_LIKE:
                return "not like";
            case GT:
                return ">";
            case GTE:
                return ">=";
            case LT:
                return "<";
            case LTE:
                return "<=";
            case IS_NULL:
                return "is null";
            case NOT_NULL:
                return "is not null";

            default:
                throw new KDBizException(ResManager.loadKDString("不支持的运算符: %s", "ExpressionTransHelper_5", "epm-emr-business", expOp));
        }
    }

    /**
     * A StringExpr yields its unquoted value, other objects their toString, and null stays null.
     */
    public static String getStringValue(Object obj) {
        return obj == null ? null : obj instanceof StringExpr ? ((StringExpr)obj).getValue() : obj.toString();
    }

    /**
     * True when the upper-cased text starts with the name and the rest begins with ( and ends with
     * ). Example: data(x) matches DATA, but DATAX(y) does not, because the rest is X(y).
     */
    public static boolean matchFunction(String funcName, String matchString) {
        if (StringUtils.isNotBlank(funcName) && StringUtils.isNotBlank(matchString)) {
            String upperCase = matchString.toUpperCase(Locale.ENGLISH);
            if (upperCase.startsWith(funcName.toUpperCase(Locale.ENGLISH))) {
                String funcArgs = upperCase.substring(funcName.length());
                if (funcArgs.startsWith("(") && funcArgs.endsWith(")")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True if any name matches; an empty set or blank text gives false.
     */
    public static boolean matchFunctions(Set<String> funcNames, String matchString) {
        if (CollectionUtils.isNotEmpty(funcNames) && StringUtils.isNotBlank(matchString)) {
            for (String funcName : funcNames) {
                if (matchFunction(funcName, matchString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将枚举字段范围条件的显示值由编码替换为枚举名称
     * @param scopeInfo 区域信息
     * @param enumBean 枚举
     */
    public static void correctEnumDisplay(IScopeInfo scopeInfo, EnumBean enumBean) {
        FieldScope fieldScope = null;
        if(!(scopeInfo != null && (fieldScope = scopeInfo.getFieldScope()) != null
                && CollectionUtils.isNotEmpty(fieldScope.getScopes())
                && enumBean != null)) return;

        // The enum map is keyed by name, so it is inverted to code to name; if two names share a
        // code, the one iterated last wins.
        Map<String, String> numberNameMap = new HashMap<>(16);
        enumBean.getEnumValueBeanByNameMap()
                .forEach((k, v) -> numberNameMap.put(v.getNumber(), k));

        for(FieldScope.ScopeEntry entry : fieldScope.getScopes()){
            if(entry.getValue() instanceof String) {

                // A single-value entry gets the name for its code, and a code missing from the
                // enum gives null. in and not in split on commas, map each code and rejoin. Other
                // operators keep their display value.
                if(isSingleValueCp(entry.getCp())){
                    entry.setDispValue(numberNameMap.get(entry.getValue()));

                }else if(isMultiValueCp(entry.getCp())){
                    entry.setDispValue(Arrays.stream(((String)entry.getValue()).split(","))
                            .map(number -> numberNameMap.get(number)).collect(Collectors.joining(",")));
                }

            }
        }
    }

    public static boolean isMultiValueCp(String cp){
        return "in".equals(cp) || "not in".equals(cp);
    }

    /**
     * <> is accepted here, although getQCP writes != for noteq.
     */
    public static boolean isSingleValueCp(String cp){
        return
                "=".equals(cp) ||
                        "!=".equals(cp) ||
                        "<>".equals(cp);
    }

}
