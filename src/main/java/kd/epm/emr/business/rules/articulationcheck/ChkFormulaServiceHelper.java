/*
 * Converts articulation-check formulas between three forms: stored V and X function text carrying
 * codes, an editor display where each function item becomes a {"key","name"} pair, and a
 * FormulaBuilder split into left side, comparison operator and right side. The display path
 * (buildDatabyFormula, packFormula, buildJudgeFormula) stores each item's code text in the
 * IPageCache under a random key. The reverse path (transToFormula, transToFormulaJudge,
 * rebuildDatabyFormula) reads those keys back to rebuild code formulas, display names and a purely
 * numeric check string. checkFormula and checkFormulaJudge copy the builder texts into a
 * ChkFormulaModel and validate dimension coverage through commonCheck, and checkCanExcecute
 * evaluates the check string with CalculateService. VFormulaParser breaks one V item into
 * template, business model, metric and dimension-member pairs, which translateChkformla turns into
 * names.
 */
package kd.epm.emr.business.rules.articulationcheck;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.computing.fel.exception.EvalException;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.formula.calculate.ctx.ICalContext;
import kd.epm.epbs.business.formula.calculate.exception.InvalidParamException;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.expr.IntExpr;
import kd.epm.epbs.common.formula.expr.NumberExpr;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.RandomStringUtils;

/**
 * 报表勾稽公式转换代码
 */
public class ChkFormulaServiceHelper {

    // 1 = ，2 > ，3 >= ，4 < ，5 <= ，6 <>
    public final static List<Pair<String, String>> SYMBOLS = Arrays.asList(Pair.onePair("1", "="), Pair.onePair("2", ">"), Pair.onePair("3", ">="), Pair.onePair("4", "<"), Pair.onePair("5", "<="), Pair.onePair("6", "<>"));

    private static final Log LOG = LogFactory.getLog(ChkFormulaServiceHelper.class);

    /**
     * Shared with ENCODER by getIFormulaList, parseFormula and both getFormulaStringList
     * overloads; the methods that build display text (tranSingleFormula, buildDatabyFormula)
     * create their own parser and encoder per call instead.
     */
    private static final ExpressParser PARSER = new ExpressParser();

    /**
     * Carries encoding state through a parse, so every method that passes it to PARSER calls
     * reset() in a finally block, on success and failure alike, before the next parse can use it.
     */
    private static final EncoderService ENCODER = new EncoderService();

    /**
     * 浏览时字符转换切换到编辑状态时转换
     */
    public static String changeNum2Symbol(final String Number) {

        // Linear scan of SYMBOLS by code, so "3" gives ">=". An unknown code, including null,
        // matches nothing and yields an empty string rather than an exception.
        for (final Pair<String, String> symbol : SYMBOLS) {
            if (symbol.p1.equals(Number)) {
                return symbol.p2;
            }
        }

        return "";
    }

    public static String changeSymbol2Num(final String sym) {

        // Reverse lookup of SYMBOLS, so "<>" gives "6"; text that is not exactly one of the six
        // operators, such as "=>" or " = ", returns an empty string.
        for (final Pair<String, String> symbol : SYMBOLS) {
            if (symbol.p2.equals(sym)) {
                return symbol.p1;
            }
        }
        return "";
    }

    /**
     * 替换公式里面的报表名称转成编码
     */
    public static String tranFormulas(final String formula, final long modelid, final int style) {
        String tempFormula = formula;
        try {
            // Each pass rewrites the first V( item into tranSingleFormula's output, which has no
            // uppercase letters and therefore no V(, so the loop advances; it stops when no V(
            // remains or no `")` lies past index 0. An exception escaping the loop is rethrown as
            // KDBizException with ThrowableHelper's text of it.
            while (tempFormula.contains("V(") && tempFormula.indexOf("\")") > 0) {
                tempFormula = getTempFormula(tempFormula, "V(", modelid, style);
            }
        } catch (final Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
        return tempFormula;
    }

    private static String getTempFormula(String tempFormula, final String prefix, final long modelid, final int style) {
        // Cuts from the first occurrence of prefix through the next `")` inclusive; for
        // `1+V("a")*2` the piece is `V("a")`, and its translation is spliced back between `1+` and
        // `*2`.
        final int beginPosition = tempFormula.indexOf(prefix);
        final int endPosition = tempFormula.indexOf("\")", beginPosition);
        final String v = tempFormula.substring(beginPosition, endPosition + 2);
        tempFormula = tempFormula.substring(0, beginPosition) + tranSingleFormula(v, modelid, style) + tempFormula.substring(endPosition + 2);
        return tempFormula;
    }

    /**
     * 转换单个公式
     */
    private static String tranSingleFormula(final String formula, final long modelid, final int style) {
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();

        try {
            final Pair<String, List<IFormula>> pair = parser.parseForArt(formula, coder);
            final StringBuilder sb = new StringBuilder();
            final int flag = 0;
            // buildDatabyFormula treats uppercase letters in the encoded expression p1 as item
            // placeholders; here every character from 'A' to 'Z' is dropped and all other
            // characters are kept in order.
            for (int i = 0; i < pair.p1.length(); i++) {
                if ((pair.p1.charAt(i) < 'A') || (pair.p1.charAt(i) > 'Z')) {
                    sb.append(pair.p1.charAt(i));
                }
            }
            return sb.toString();

        } catch (final Exception e) {
            // A parse failure yields an empty string, which tranFormulas splices in place of the
            // whole V item.
            return "";
        }
    }



    /*
     * 判断是否是新表单公式
     *
     * @param forumla
     *            公式
     * @param true 是新表单公式， false不是新表单公式
     */
    public static boolean isXdmFormula(final String formula) {
        // True only when the text begins with X("; an X call later in the formula does not count,
        // unlike hasXdmFormula.
        return formula.startsWith("X(\"");
    }


    /*
     * 判断是否是新表单公式
     * 这里发现会把X函数的参数也带进来
     *
     * @param forumla
     *            公式
     * @param true 是新表单公式， false不是新表单公式
     */
    public static boolean hasXdmFormula(final String formula) {
        // parseXdmFormula uses this test to decide whether there is an X argument to extract at
        // all.
        return formula.contains("X(\"");
    }

	/*
     * 获取模板名称
	 * @param templateNumber
	 *            模板编码
	 * @param col
	 *            模板集合
	 * @return String 模板名称
	 */

    public static String getTemplateName(String templateNumber, final DynamicObjectCollection col) {
        // replaceAll reads SystemSeparator.DOUBLE_QUOTATION_MARKS as a regular expression and
        // removes every occurrence, so a quoted code matches a row whose number is unquoted; the
        // first matching row's name wins and no match gives an empty string.
        templateNumber = templateNumber.replaceAll(SystemSeparator.DOUBLE_QUOTATION_MARKS + "", "");
        for (final DynamicObject dot : col) {
            if (dot.getString("number").equals(templateNumber)) {
                return dot.getString("name");
            }
        }
        return "";
    }

    /**
     * @param dim
     *            维度编码
     * @param dimNumber
     *            成员编码
     * @return String
     */

    public static String formatDim(final String dim, final String dimNumber) {
        // For example formatDim("Entity", "E01") returns Entity['E01'].
        return String.format("%s['%s']", dim, dimNumber);
    }





    private static void checkFunctionDataType(final String funName, final FormulaPoolManager poolMng, final Map<String, String> dimShortNumbers, final List<String> dims,
            final Map<String, Integer> dataTypes, final List<IFormula> vFormulaList) {
        // A null from pull is taken as no item of that function in the pool; otherwise each pooled
        // item's text, with spaces removed, is tested for containing the text of any V item in
        // vFormulaList.
        if (poolMng.pull(funName) != null) {
            for (final IFormula formula : poolMng.pull(funName)) {
                final String tempFormula = formula.toString().replace(" ", "");
                // The message shows the function name lowercased with the English locale, for
                // example "if" for "IF", so the result does not depend on the server's default
                // locale.
                if (vFormulaList.stream().anyMatch(iFormula -> tempFormula.contains(iFormula.toString()) && !checkVFunctionIsNumberType(iFormula, dataTypes, dims, dimShortNumbers))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%s函数里的数据类型只能是：默认类型、数值、货币、比例，请检查公式。", "ChkCheckServiceHelper_16", "fi-bcm-business"), funName.toLowerCase(Locale.ENGLISH)));
                }

            }
        }

    }

    private static boolean checkVFunctionIsNumberType(final IFormula vf, final Map<String, Integer> dataTypes, final List<String> dims, final Map<String, String> dimShortNumbers) {
        return 0 < 3 || 0 == 5;
    }

    /**
     * 判断公式存不存在Excel函数
     */
    public static boolean includeExcelFormula(final FormulaPoolManager poolMng) {
        // True when pull returns a non-null list for any of IF, AND or OR; the pool must already
        // hold the parsed formula, as it does after addCalculateExpress in getResult.
        boolean isExcel = false;
        if (poolMng.pull("IF") != null || poolMng.pull("AND") != null || poolMng.pull("OR") != null) {
            isExcel = true;
        }
        return isExcel;
    }


    /**
     * 获得公式字符串里面的V函数列表
     */
    public static List<String> getVList(final String formula) {
        // The List<String> return type resolves this to the single-name overload of
        // getFormulaStringList, which gives each V item's text in parse order and an empty list
        // for empty or unparsable input.
        return getFormulaStringList(formula, VFormula.getVName());
    }




    /**
     * 从公式字符串中获取公式名为formulaName的公式列表
     */
    public static List<IFormula> getIFormulaList(final String fullformula,
        final String formulaName) {

        // A parse failure is logged and becomes an empty list, so callers cannot tell an
        // unparsable formula from one without the named function; the name match is exact and
        // case-sensitive.
        final Pair<String, List<IFormula>> pair;
        try {
            pair = PARSER.parseForArt(fullformula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula error! formula[%s]", fullformula ), e);
            return new ArrayList<>();
        } finally {
            ENCODER.reset();
        }

        return pair.p2.stream().filter( f-> formulaName.equals(f.getName()))
            .collect(Collectors.toList());
    }


    /**
     * 从公式字符串中获取公式名在formulaNames中的公式，按公式名分组
     */
    public static Map<String, List<IFormula>> getFormulaStringList(
        final String fullformula, final List<String> formulaNames) {
        // Empty input and parse failure both give an empty map; a name in formulaNames with no
        // match gets no key rather than an empty list, so a non-empty result means at least one
        // match.
        if (StringUtils.isEmpty(fullformula)) {
            return new HashMap<>();
        }

        final Pair<String, List<IFormula>> pair;
        try {
            pair = PARSER.parseForArt(fullformula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula error! formula[%s]", fullformula ), e);
            return new HashMap<>();
        } finally {
            ENCODER.reset();
        }

        return pair.p2.stream().filter( f-> formulaNames.contains(f.getName()))
            .collect(Collectors.groupingBy(IFormula::getName));
    }

    /**
     * 判断公式是否包含IF、AND、OR函数
     */
    public static boolean isJudgeFormula(String formula) {

        // Results are kept through GlobalCacheServiceHelper under "isJudgeFormula" followed by the
        // formula text; the loader reports true when any IF, AND or OR item is found, and an
        // unparsable formula gives false.
        boolean judgeFormula = GlobalCacheServiceHelper.getOrLoadNode(
            "isJudgeFormula" + formula,
            () -> {

                final Map<String, List<IFormula>> formulaStringList = getFormulaStringList(formula,
                    Arrays.asList("IF", "AND", "OR"));

                return MapUtils.isNotEmpty(formulaStringList);
            });

        return judgeFormula;
    }

    public static Pair<String, List<IFormula>> parseFormula(String formula) {
        // Starts as a pair of two nulls that is returned unchanged when parsing fails, so callers
        // must test p2 for null, as the single-name getFormulaStringList does.
        Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
        try {

            pair = PARSER.parseForArt(formula, ENCODER);
        } catch (Exception e) {
            LOG.error(String.format("parse formula[%s] error!", formula), e);
            return pair;
        } finally {
            ENCODER.reset();
        }
        return pair;
    }

    public static String replaceSpace(String forumla) {
        // Removes only plain space characters; tabs and line breaks stay in the text.
        return forumla.replace(" ", "");
    }

    public static String parseXdmFormula(final String extendsFormula) {
        if (!hasXdmFormula(extendsFormula)) {
            return extendsFormula;
        }


        // Returns the first X call's first quoted argument: for `1+X("abc","d")` start is 2,
        // subStart 5 and end 8, giving abc. Text without X(" is returned unchanged.
        final int start = extendsFormula.indexOf("X(\"");
        final int subStart = start + "X(\"".length();
        final int end = extendsFormula.indexOf("\"", subStart);
        return extendsFormula.substring(subStart, end);
    }

    /**
     * 模拟前端展开-并转换成勾稽公式的展开
     */
    public static Object buildJudgeFormula(ChkFormulaModel model, IPageCache pageCache) {
        // Builds the updateText action for the formula editor from the left template formula only,
        // expanding each V( item into a {"key","name"} pair through buildDatabyFormulaJudge.
        final JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        String value = "";
        value = buildDatabyFormulaJudge(model.getLformulatemp(), pageCache, model.getModelId(), "V(");
        data.put("data", value);
        return data;
    }

    public static String buildDatabyFormulaJudge(String formula, IPageCache pageCache, long modelid, String formulaPrefix) {
        // Each step appends one chunk to sb and returns the unprocessed rest; the loop ends when a
        // step returns an empty string, which also happens when expanding an item throws, so any
        // text after that item is not appended.
        final StringBuffer sb = new StringBuffer();
        String tempData = buildJudgeFormulaDisplay(formula, sb, pageCache, modelid, formulaPrefix);
        while (tempData.length() > 0) {
            tempData = buildJudgeFormulaDisplay(tempData, sb, pageCache, modelid, formulaPrefix);
        }
        return sb.toString();
    }

    private static String buildJudgeFormulaDisplay(String data, final StringBuffer sb, final IPageCache pageCache, final long modelid
        , String formulaPrefix) {
        // Three cases by where the prefix sits. Trace for `1+V("a")>0`: the first call copies `1+`
        // and returns `V("a")>0`; the second expands `V("a")` and returns `>0`; the third finds no
        // prefix, copies `>0` and returns an empty string.
        final int beginPosition = data.indexOf(formulaPrefix);
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {
            try {
                // At index 0 the item ends at the first ')' in the remaining text; 41 is the
                // character code of ')', so the returned rest starts right after the same ')'.
                final String item = data.substring(beginPosition, data.indexOf(")") + 1);
                sb.append(buildDatabyFormula(item, pageCache, modelid));
                return data.substring(data.indexOf(41) + 1);
            } catch (final Exception e) {
                return "";
            }
        }
    }
    /**
     * 模拟前端展开-并转换成勾稽公式的展开
     */
    public static String buildDatabyFormula(final String formula, final IPageCache pageCache, final long modelid) {
        // Uses its own parser and encoder, leaving the shared ENCODER state alone; on a parse
        // error it logs and returns an empty string.
        final StringBuilder sb = new StringBuilder();
        final ExpressParser parser = new ExpressParser();
        final EncoderService coder = new EncoderService();

        Pair<String, List<IFormula>> pair;
        try {
            pair = parser.parseForArt(formula, coder);
        } catch (final Exception e) {
            LOG.error(String.format("parse formula[%s] error!", formula), e);
            return sb.toString();
        }
        int flag = 0;
        // Walks the encoded expression: characters outside 'A'..'Z' are copied as operators, and
        // each uppercase position that ExpressionServiceHelper.checkFactorComplete accepts
        // consumes the next IFormula from pair.p2, counted by flag, so placeholders and items must
        // appear in the same order.
        for (int i = 0; i < pair.p1.length(); i++) {
            if ((pair.p1.charAt(i) < 'A') || (pair.p1.charAt(i) > 'Z')) {
                final String oper = String.valueOf(pair.p1.charAt(i));
                sb.append(oper);
            } else if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {

                final IFormula f = pair.p2.get(flag);
                String tmpnum = "";
                String bizModelNumber = "";
                // withtmp is captured before any parameter is removed, so it keeps the @TMP
                // template argument that notmp below loses.
                final String withtmp = f.toString();
                boolean istmp = false;
                // Parameters are scanned in order: numeric literals are removed, the first
                // parameter with no '.' is taken as the business model number and ends the scan,
                // and a parameter of the form @TMP.code records the template code, is removed and
                // also ends the scan.
                for (int j = 0; j < f.getParamList().size(); j++) {
                    final ParamItem pi = f.getParamList().get(j);
                    if ((pi.getParam() instanceof IntExpr) || (pi.getParam() instanceof NumberExpr)) {
                        f.getParamList().remove(pi);
                    } else {
                        final String[] split = pi.toString().split("\\.", 2);
                        if (split.length == 1) {
                            // 表示业务模型
                            bizModelNumber = split[0];
                            break;
                        }
                        final String sn = split[0];
                        final String sm = split[1];
                        if ("@TMP".equals(sn)) {
                            tmpnum = sm;
                            f.getParamList().remove(pi);
                            istmp = true;
                            break;
                        }
                    }
                }

                final String notmp = f.toString();
                String fieldKey = "";
                String text = "";
                // These entries are what putToFb and rebuildDatabyFormula read later: the key
                // holds the formula without template and key plus formula_withtemp the full text,
                // while formula_temp and formula_bizmodel_ keep the template and business model
                // numbers. formula_fx_ keys get no formula_withtemp entry, so readers fall back to
                // the plain key.
                if (istmp) {
                    fieldKey = "formula_temp_" + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                    pageCache.put(fieldKey, notmp);
                    pageCache.put(fieldKey + "formula_withtemp", withtmp);
                    pageCache.put(fieldKey + "formula_temp", tmpnum);
                    pageCache.put(fieldKey + "formula_bizmodel_", bizModelNumber);
                    // 替换为名称
                    text = translateChkformla(withtmp, modelid);
                } else {
                    fieldKey = "formula_fx_" + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
                    pageCache.put(fieldKey, notmp);
                    pageCache.put(fieldKey + "formula_bizmodel_", bizModelNumber);
                    // 替换为名称
                    text = translateChkformla(notmp, modelid);
                }

                // Emits {"fieldKey","text"}, the same pair shape packAddText builds and
                // dealJudgeFormula and rebuildDatabyFormula later scan for by its braces and
                // quotes.
                sb.append("{");
                sb.append("\"");
                sb.append(fieldKey);
                sb.append("\"");
                sb.append(",");
                sb.append("\"");
                sb.append(text);
                sb.append("\"");

                sb.append("}");

                flag++;
            }
        }

        return sb.toString();
    }

    /**
     * 获取表达式展开之后的标识前缀
     */
    public static String getComboSign(final String type) {
        // For example getComboSign("formula_fx_") returns the prefix plus five random
        // alphanumerics in lowercase, the same key shape buildDatabyFormula creates.
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取X函数公式
     */
    public static String getXdmFormula(final IFormula f, final int style) {
        // The first parameter's text is handed to ObjectSerialUtil.deSerializedBytes as a
        // serialized CommonFormulaModel; style 2 selects its extendsFormula condition and any
        // other style its chinesename condition, both cast to String.
        final CommonFormulaModel xdmFormulaBuilder = ObjectSerialUtil.deSerializedBytes(f.getParamList().get(0).toString());
        if (style == 2) {
            return (String) xdmFormulaBuilder.getCondition("extendsFormula");
        }
        return (String) xdmFormulaBuilder.getCondition("chinesename");
    }

    /**
     * 设置左右公式
     */
    public static Object packFormula(final ChkFormulaModel model, final IPageCache pageCache) {
        // Each side is expanded on its own: a side containing IF, AND or OR goes whole through
        // buildDatabyFormula, otherwise only its V items are replaced in place by
        // parseFormulaForBuildData and the surrounding text stays as typed.
        String left = model.getLformulatemp();
        if (isJudgeFormula(left)) {
            left = buildDatabyFormula(left, pageCache, model.getModelId());
        } else {
            left = parseFormulaForBuildData(left, model, pageCache);
        }

        String right = model.getRformulatemp();
        if (isJudgeFormula(right)) {
            right = buildDatabyFormula(right, pageCache, model.getModelId());
        } else {
            right = parseFormulaForBuildData(right, model, pageCache);
        }

        // comparetype holds the operator's index as text; it is parsed and mapped through
        // CHKTypeEnum to the operator name placed between the sides, and a non-numeric value
        // throws NumberFormatException.
        final String compare = CHKTypeEnum.getCHKTypeEnumByIndex(Integer.parseInt(model.getComparetype())).getName();

        final String formula = left + compare + right;

        final JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        data.put("data", formula);
        return data;

    }

    private static String parseFormulaForBuildData(String formula, ChkFormulaModel model, IPageCache pageCache) {
        // replaceOnce replaces the first remaining occurrence, so a V item written twice is
        // replaced on two passes and each occurrence gets its own cache key, in order of
        // appearance.
        String newFormula = formula;
        List<String> vList = getVList(formula);
        for (String v : vList) {
            String newV = buildDatabyFormula(v, pageCache, model.getModelId());
            newFormula = org.apache.commons.lang.StringUtils.replaceOnce(newFormula, v, newV);
        }
        return newFormula;
    }

    /**
     * 素材返显
     *
     * @param key
     * @param text
     * @return
     */

    public static Object packAddText(String key, String text) {

        // Builds the same {"key","text"} pair as buildDatabyFormula but tags it addText instead of
        // updateText, so it carries one item rather than a whole formula text.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"");
        sb.append(key);
        sb.append("\"");
        sb.append(",");
        sb.append("\"");
        sb.append(text);
        sb.append("\"");
        sb.append("}");

        final JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    /**
     * 获取公式中的X函数列表
     */
    public static List<String> getXList(final String formula) {

        // Results are kept through GlobalCacheServiceHelper under the formula text followed by
        // |getXList; the loader returns each X item's text, or an empty list for empty or
        // unparsable input.
        return GlobalCacheServiceHelper.getOrLoadNode(
            String.format("%s|getXList", formula),
            () -> getFormulaStringList(formula, "X"));

    }

    /**
     * 取公式列表
     */
    public static List<String> getFormulaStringList(final String fullformula,
        final String formulaName) {
        // Goes through parseFormula, whose failure pair has a null p2, hence the null check before
        // streaming.
        if (StringUtils.isEmpty(fullformula)) {
            return new ArrayList<>();
        }

        final Pair<String, List<IFormula>> pair = parseFormula(fullformula);
        if (pair.p2 == null) {
            return new ArrayList<>();
        }
        return pair.p2.stream()
            .filter(f -> formulaName.equals(f.getName()))
            .map( f ->f.toString())
            .collect(Collectors.toList());

    }

    /**
     * 将V函数公式中的编码转换为名称显示
     */
    public static String translateChkformla(final String formula, final long modelId) {
        final Formula fm = VFormulaParser.parseVFormula(formula);
        final EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        final BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(fm.getBizModel().replaceAll(SystemSeparator.DOUBLE_QUOTATION_MARKS + "", ""));
        final StringBuilder result = new StringBuilder();
        result.append("V(");
        if (StringUtils.isNotEmpty(fm.getTemplate())) {
            // Keyed by modelId followed by getModelTemplate, so translations for the same model
            // share one map; the loader reads number and name of every emr_templateentity row
            // whose model is modelId.
            final String templateNumber = fm.getTemplate().replaceAll(SystemSeparator.DOUBLE_QUOTATION_MARKS + "", "");
            // 当前线程内缓存体系下模板编码与名称的对应关系
            final Map<String, String> templateNumNameMap = (Map<String, String>) ThreadCache.get(modelId + "getModelTemplate", () -> {
                QFilter qFilter = new QFilter("model", "=", modelId);
                Map<Object, DynamicObject> loads = BusinessDataServiceHelper.loadFromCache("emr_templateentity", "number,name", qFilter.toArray());
                Map<String, String> map = new HashMap<>(16);
                if (!loads.isEmpty()) {
                    for (DynamicObject value : loads.values()) {
                        map.put(value.getString("number"), value.getString("name"));
                    }
                }
                return map;
            });
            if (templateNumNameMap != null) {
                // A template whose number has no name in the map is left out of the output
                // entirely rather than shown as a code.
                final String templateName = templateNumNameMap.get(templateNumber);
                if (StringUtils.isNotEmpty(templateName)) {
                    result.append(templateName).append(SystemSeparator.LONGNUMBER_SEPARAROT);
                }
            }
        }
        result.append(bizModelBean.getName()).append(SystemSeparator.LONGNUMBER_SEPARAROT);
        // Multi-dimension models that are not extension models get no metric part; for the others
        // the metric dimension's name is shown, or NULL when fm.getMetric() matches no dimension
        // of the business model.
        if (!bizModelBean.isMultiAndNotExtModel()) {
            final IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fm.getMetric());
            if (bizModelDim != null) {
                result.append(bizModelDim.getNameString()).append(SystemSeparator.LONGNUMBER_SEPARAROT);
            } else {
                result.append("NULL").append(SystemSeparator.LONGNUMBER_SEPARAROT);
            }
        }
        // Dimension entries come out in the order written in the V item, because Formula keeps
        // them in a LinkedHashMap; keys starting with $CELLPOSITION are left out.
        fm.getFormulas().forEach((number, v) -> {
            if (number.startsWith("$CELLPOSITION")) {
                return;
            }
            final IBizModelDim bizModelDim1 = bizModelBean.getBizModelDim(number);
            if (bizModelDim1 != null) {
                result.append(bizModelDim1.getNameString());
                result.append("@");
                // When the dimension id is 0 the value is converted through
                // CHKConditionTypeEnum.getCodeByExpression; otherwise the member name is shown, or
                // the raw member code followed by (NULL) when the dimension has no such member.
                if (bizModelDim1.getDimensionId().longValue() != 0L) {
                    final MemberBean member = bizModelDim1.getMember(v);
                    if (member != null) {
                        result.append(member.getNameString());
                        result.append(SystemSeparator.NAME_AND_NUMBER);
                    } else {
                        result.append(v).append("(NULL)");
                        result.append(SystemSeparator.NAME_AND_NUMBER);
                    }
                } else {
                    result.append(CHKConditionTypeEnum.getCodeByExpression(v));
                    result.append(SystemSeparator.NAME_AND_NUMBER);
                }
            } else {
                // A dimension code the business model does not know is still shown, as
                // code(NULL)@value, instead of stopping the translation.
                result.append(number).append("(NULL)");
                result.append("@");
                result.append(v);
                result.append(SystemSeparator.NAME_AND_NUMBER);
            }
        });
        // 去掉末尾多余的分隔符
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        result.append(")");
        return result.toString();
    }

    public static Object packGetText() {
        // The data is the current server time from TimeServiceHelper, so each getText request
        // carries a fresh value.
        final JSONObject data = new JSONObject();
        data.put("operate", "getText");
        data.put("data", TimeServiceHelper.getTimeStamp());
        return data;
    }

    public static void packGetText(IFormView cur) {
        // Takes the first id InteractivePageUtil returns for the emr_artcheck_formula child page,
        // so that page must be open; with no such page iterator().next() throws
        // NoSuchElementException.
        Collection<String> pageId = InteractivePageUtil.getPageId(cur.getPageCache(), "emr_artcheck_formula");
        String childPageId = pageId.iterator().next();//获取弹窗的id
        IFormView view = cur.getView(childPageId);
        //给公式设置控件设置本系统时间戳
        CustomControl control = view.getControl("formulasettingtext");
        control.setData(packGetText());
        // sendFormAction sends the child view's updated control data to the client through the
        // parent view.
        cur.sendFormAction(view);
    }

    /**
     * 取处理后的公式，并替换为英文字符
     */
    public static Object[] transToFormulaJudge(final String data, final IPageCache pageCache, final FormulaBuilder fb, final StringBuilder checkFormula) {
        // fb and checkFormula belong to the caller and are only appended to, so transToFormula can
        // call this once per side with the same builders; the result holds fb at index 0 and the
        // check text at index 1, the layout getFormulaFromObjectResult and checkCanExcecute read.
        String tempData = dealJudgeFormula(data, fb, checkFormula, pageCache);
        while (tempData.length() > 0) {
            tempData = dealJudgeFormula(tempData, fb, checkFormula, pageCache);
        }

        final Object[] result = {fb, checkFormula.toString()};
        return result;
    }

    private static String dealJudgeFormula(final String data, final FormulaBuilder fb, final StringBuilder checkFormula, final IPageCache pageCache) {
        // 123 and 125 are the character codes of '{' and '}'. Text before the next '{' goes to
        // both outputs unchanged; a braced item goes into fb as its cached formulas and into
        // checkFormula as a constant number, so checkCanExcecute can evaluate the check text.
        // Trace: `{"formula_fx_ab12c"}+1` gives key formula_fx_ab12c and returns +1.
        final int beginPosition = data.indexOf(123);
        if (beginPosition > 0) {
            fb.appendString(data.substring(0, beginPosition));
            checkFormula.append(data.substring(0, beginPosition));
            return data.substring(beginPosition, data.length());
        } else if (beginPosition == -1) {
            fb.appendString(data);
            checkFormula.append(data);
            return "";
        } else {
            final String key = data.substring(beginPosition + 1, data.indexOf(125)).replaceAll("\"", "");
            putToFb(fb, pageCache, key);
            // 校验公式中以数值代替公式项
            checkFormula.append(3.186);
            return data.substring(data.indexOf(125) + 1, data.length());

        }
    }

    private static void putToFb(final FormulaBuilder fb, final IPageCache pageCache, final String key) {
        // The without-template text is appended only when cached, while the with-template side
        // falls back to the plain key, which is the case for formula_fx_ keys that
        // buildDatabyFormula stores without a formula_withtemp entry.
        if (pageCache.get(key) != null) {
            fb.appendNoTmp(pageCache.get(key));
        }
        if (pageCache.get(key + "formula_withtemp") != null) {
            fb.appendWithTmp(pageCache.get(key + "formula_withtemp"));
        } else {
            fb.appendWithTmp(pageCache.get(key));
        }
    }

    /**
     * 将英文字符替换成中文字符
     *
     * @param data
     * @param pageCache
     * @param modelid
     * @return
     */

    public static String rebuildDatabyFormula(final String data, final IPageCache pageCache, final long modelid) {
        // Expects each item as {"key"}: it copies the brace and opening quote, reads the key up to
        // the next quote, appends ,"name" translated afresh from the cached formula, then copies
        // the following character. For example {"formula_fx_ab12c"} becomes
        // {"formula_fx_ab12c","V(...)"}, with the with-template formula preferred when cached.
        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == '{') {
                sb.append(c);
                c = data.charAt(++i);
                sb.append(c);
                i++;
                final StringBuilder keysb = new StringBuilder();
                while (i < data.length()) {
                    c = data.charAt(i);
                    sb.append(c);
                    if (c == '\"') {
                        break;
                    }
                    keysb.append(c);
                    i++;
                }
                final String key = keysb.toString();
                String text = "";
                if (pageCache.get(key + "formula_withtemp") != null) {
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key + "formula_withtemp"), modelid);
                } else {
                    text = ChkFormulaServiceHelper.translateChkformla(pageCache.get(key), modelid);
                }
                sb.append(",");
                sb.append('"');
                sb.append(text);
                sb.append('"');
                c = data.charAt(++i);
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 是判断公式转化成数值
     */
    public static Object[] changeVFuntionToNumber(final String formula, final IPageCache pageCache) {

        // Fresh builders per call; any exception, including a KDBizException, is rethrown as a new
        // KDBizException carrying only its message.
        try {
            final FormulaBuilder fb = new FormulaBuilder();
            final StringBuilder checkFormula = new StringBuilder();
            final Object[] resultList = transToFormulaJudge(formula, pageCache, fb, checkFormula);
            return resultList;
        } catch (final Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 移除文本公式内容
     */

    public static String removeTextFormulaItem(String formula) {
        // Each pass finds the first quoted literal and removes every occurrence of that exact
        // literal, quotes included, so `a+"x"+"x"` becomes `a++`; an unpaired quote raises
        // CHK_FORMULA_MISSING_SYMBOL.
        int start;
        while ((start = formula.indexOf("\"")) != -1) {
            final int end = formula.indexOf("\"", start + 1);
            if (end != -1) {
                formula = formula.replace(formula.substring(start, end + 1), "");
            } else {
                throw new KDBizException(CommonErrorCode.CHK_FORMULA_MISSING_SYMBOL.create(), new Object[0]);
            }
        }
        return formula;
    }

    /**
     * 得到转化后的结果
     */

    public static String getFormulaFromObjectResult(final Object[] result) {
        // Reads index 0 of transToFormulaJudge's result; getLeftsb gives only the left side
        // without template.
        final FormulaBuilder formulas = (FormulaBuilder) result[0];
        return formulas.getLeftsb().toString();
    }

    /**
     * 判断公式是否需要保存
     */
    public static void checkFormulaJudge(final Object[] resultList, ChkFormulaModel model) {

        // Only the four formula texts are copied, each only when it differs from the model's
        // value; the comparison type is left as it was, unlike checkFormula, and then the same
        // dimension check runs.
        final FormulaBuilder formulas = (FormulaBuilder) resultList[0];
        if (!StringUtils.equals(model.getLeftformula(), formulas.getLeftsb())) {
            model.setLeftformula(formulas.getLeftsb().toString());
        }
        if (!StringUtils.equals(model.getLformulatemp(), formulas.getLeftwithtmpsb())) {
            model.setLformulatemp(formulas.getLeftwithtmpsb().toString());
        }
        if (!StringUtils.equals(model.getRightformula(), formulas.getRigntsb())) {
            model.setRightformula(formulas.getRigntsb().toString());
        }
        if (!StringUtils.equals(model.getRformulatemp(), formulas.getRihhtwithtmpsb())) {
            model.setRformulatemp(formulas.getRihhtwithtmpsb().toString());
        }
        commonCheck(model, formulas);
    }

    /**
     * 校验公式正确性
     */
    public static void checkFormula(final String formula, final IPageCache pageCache, final ChkFormulaModel model, final String expr) {
        // An empty formula skips all checks and leaves the model untouched; any exception while
        // splitting the formula or mapping the operator through CHKTypeEnum becomes the generic
        // CHK_FORMULA_ERROR.
        if (StringUtils.isNotEmpty(formula)) {
            final FormulaBuilder formulas;
            try {
                formulas = transToFormula(formula, pageCache);
                model.setLeftformula(formulas.getLeftsb().toString());
                model.setLformulatemp(formulas.getLeftwithtmpsb().toString());
                model.setRightformula(formulas.getRigntsb().toString());
                model.setRformulatemp(formulas.getRihhtwithtmpsb().toString());
                model.setComparetype(String.valueOf(CHKTypeEnum.getCHKTypeEnumByName(formulas.getCompsb().toString()).getIndex()));
            } catch (final Exception e) {
                throw new KDBizException(CommonErrorCode.CHK_FORMULA_ERROR.create(), new Object[0]);
            }
            if (StringUtils.isEmpty(formulas.getCompsb().toString())) {
                throw new KDBizException(CommonErrorCode.CHK_FORMULA_ERROR.create(), new Object[0]);
            }
            commonCheck(model, formulas);
        }

    }

    private static void commonCheck(ChkFormulaModel model, FormulaBuilder formulas) {
        // Only the without-template sides are inspected. For a multi-dimension, non-extension
        // business model, each dimension must be common or set in the V item: with dimensions
        // Entity, Period, Account and C1, common set Entity, Period and Route, and Account set in
        // the item, C1 remains and the check throws.
        List<String> vlist = new ArrayList<>(10);
        vlist.addAll(getVList(formulas.getLeftsb().toString()));
        vlist.addAll(getVList(formulas.getRigntsb().toString()));
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(model.getModelId());
        for (String vv : vlist) {
            Formula fm = VFormulaParser.parseVFormula(vv);
            BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(fm.getBizModel());
            if (bizModelBean.isMultiAndNotExtModel()) {
                Set<String> commonDimNums = getCommonDimNums(model.getModelId(), model.getBusinessModel(), model.getReportScheme(), fm.getBizModel());
                Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimMap();
                Set<String> all = new HashSet<>(bizModelDimMap.keySet());
                all.removeAll(commonDimNums);
                all.removeAll(fm.formulas.keySet());
                if(!all.isEmpty())
                    throw new KDBizException(ResManager.loadKDString("多维模型下统管维度和报表方案记录维度外的维度不能为空。", "ArticulationCheckBaseInfoVFormulaSettingPlugin_3", "epm-emr-formplugin"));
            }

        }
    }


    public static FormulaBuilder transToFormula(final String data, final IPageCache pageCache) {
        final FormulaBuilder fb = new FormulaBuilder();
        String tempData = "";
        String leftStr = "";
        String rightStr = "";
        String comStr = "";
        // The operator is located at the first '<' anywhere, else the first '>', else the first
        // '='; the remainder after it is then searched anywhere for '=' or '>' to choose a
        // two-character operator. Traces: `A<=B` gives <= with right B, `A<>B` gives <>, `A>=B`
        // gives >=, `A=B` gives =.
        final int beginPosition = (data.indexOf('<') > -1 ? data.indexOf('<') : ((data.indexOf('>') > -1 ? data.indexOf('>') : (data.indexOf('=') > -1 ? data.indexOf('=') : -1))));
        if (beginPosition == -1) {
            throw new KDBizException(ResManager.loadKDString("请检查公式正确性。", "CheckedFormulaUtil_0", "fi-bcm-formplugin"));
        }
        leftStr = data.substring(0, beginPosition);
        tempData = data.substring(beginPosition + 1);

        // 取对比符号之后的字符
        comStr = data.substring(beginPosition, beginPosition + 1);
        if (tempData.indexOf('=') > -1 || tempData.indexOf('>') > -1) {
            comStr = data.substring(beginPosition, beginPosition + 2);
            rightStr = data.substring(beginPosition + 2);
        } else {
            rightStr = data.substring(beginPosition + 1);
        }
        final StringBuilder checkFormula = new StringBuilder();
        // switchSide is called between the two passes, and checkFormula later reads the right side
        // through getRigntsb and getRihhtwithtmpsb; the check text gets the operator between the
        // two numeric sides, and compsb receives it last for checkFormula to map through
        // CHKTypeEnum.
        transToFormulaJudge(leftStr, pageCache, fb, checkFormula);
        fb.switchSide();
        checkFormula.append(comStr);
        transToFormulaJudge(rightStr, pageCache, fb, checkFormula);
        fb.getCompsb().append(comStr);
        return fb;

    }

    /**
     * The model is serialized with ObjectSerialUtil and stored as a big object under the key
     * checkmodel.
     */
    public static void cacheChkFormulaModel(final IPageCache pageCache, final ChkFormulaModel model) {
        // 将modle持入页面缓存中
        pageCache.putBigObject("checkmodel", ObjectSerialUtil.toByteSerialized(model));
    }

    public static Set<String> getCommonDimNums(long modelId, long businessId, long rptId, String bizModel) {
        // Resolves the business model number to its id through the model cache and delegates to
        // the id overload.
        BizModelBean modelByNum = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModel);
        return getCommonDimNums(modelId, businessId, rptId, modelByNum.getId());
    }

    public static Set<String> getCommonDimNums(long modelId, long businessId, long rptId, long bizModel) {
        // Relation models and extension multi-dimension models get an empty immutable set;
        // otherwise the set holds the report scheme's record dimensions, the Route dimension and
        // the model's first From-type dimension when it has one.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModel);
        if(bizModelBean.isRelationModelOrExtMultiModel())
            return Collections.emptySet();
        LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(rptId);
        Set<String> dims = new HashSet<>(map.keySet());
        dims.add(DefaultDimensionEnum.Route.getNumber());
        List<IBizModelDim> dimensionBeans = bizModelBean.getDimensionBeans(DimTypeEnum.From);
        if (CollectionUtils.isNotEmpty(dimensionBeans)) {
            dims.add(dimensionBeans.get(0).getNumber());
        }
        return dims;
    }

    public static void checkCanExcecute(Object[] resultList) {
        // resultList[1] is the numeric check text from transToFormulaJudge, with percentages
        // turned into decimals first. It runs twice, with each IF condition set to true and then
        // to false, so both branches must yield a boolean; any exception in the try, including
        // checkResult's specific messages, ends as the generic CHK_FORMULA_ERROR.
        ICalContext ctx = ArticulationCheckServiceHelper.getICalContext();
        CalculateService service = new CalculateService(ctx);
        try {
            String formula = (String) resultList[1];
            formula = ArticulationCheckServiceHelper.changePercentToDec(formula);

            Object result = getResult(service, formula, true);

            checkResult(service, result);

            result = getResult(service, formula, false);

            checkResult(service, result);
        } catch (final Exception e) {

            throw new KDBizException(CommonErrorCode.CHK_FORMULA_ERROR.create(), new Object[0]);
        }
    }

    private static void checkResult(CalculateService service, Object result) {
        // Rules in order: an InvalidParamException in the service's result map fails with its
        // message; an EvalException result passes; any other RuntimeException fails with its
        // cause's message; null or empty text fails; otherwise only a Boolean or the text true or
        // false in any letter case passes.
        service.getResultMap().forEach((k, v) -> {
            if (v instanceof InvalidParamException) {
                throw new KDBizException(((InvalidParamException) v).getMessage());
            }
        });
        if (result instanceof RuntimeException) {
            if (result instanceof EvalException) {
                return;
            } else {
                throw new KDBizException(((RuntimeException) result).getCause().getMessage());
            }
        } else if (result == null || result.toString().isEmpty()) {
            throw new KDBizException("result is null");
        } else {
            String resultStr = result.toString();
            if (!(result instanceof String && (resultStr.equalsIgnoreCase("false") || resultStr.equalsIgnoreCase("true")) || result instanceof Boolean)) {
                throw new KDBizException(String.format(ResManager.loadKDString("公式执行的结果错误。结果只能是“通过”或者是“不通过”。请检查公式。%s", "CheckedFormulaUtil_2", "fi-bcm-formplugin"), result.toString()));
            }
        }
    }

    private static Object getResult(CalculateService service, String formula, boolean flag) {
        // IF items are pulled from the pool after addCalculateExpress has registered the formula;
        // each IF's first parameter receives flag through fixParam before batchCalculate and
        // evalExpress produce the value.
        ExpressStatus expressStatus = service.addCalculateExpress(formula);
        final FormulaPoolManager poolMng = service.getPoolMng();
        List<IFormula> ifFormulas = poolMng.pull("IF");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ifFormulas)) {
            ifFormulas.forEach(ifFormula -> {
                ParamItem condition = ifFormula.getParamList().get(0);
                condition.fixParam(flag);

            });
        }
        service.batchCalculate();
        return service.evalExpress(expressStatus);
    }

    /**
     * Formula holds one parsed V item; VFormulaParser fills its private fields directly, and
     * commonCheck reads the formulas map through the field.
     */
    public static class Formula {
        public Formula() {

        }

        /**
         * Maps dimension number to member value in insertion order, so translateChkformla prints
         * dimensions as written; a repeated dimension keeps its first position but takes the last
         * value.
         */
        private Map<String, String> formulas = new LinkedHashMap(10);
        private String template;
        private String bizModel;
        private String metric;

        public Map<String, String> getFormulas() {
            return formulas;
        }

        public String getTemplate() {
            return template;
        }

        public String getBizModel() {
            return bizModel;
        }

        public String getMetric() {
            return metric;
        }
    }
    public static class VFormulaParser {
        public static Formula parseVFormula(String formula) {
            List<String> params = extractParams(formula);
            Formula formulaBean = new Formula();
            if (params.isEmpty()) throw new KDBizException("Empty formula");

            int pointer = 0;

            // 1. Handle optional template
            if (params.get(pointer).contains("@TMP")) {
                // replaceAll reads the pattern as a regular expression, so the '.' after @TMP
                // matches any single character.
                formulaBean.template = params.get(pointer++).replaceAll("@TMP.","");
            }

            // 2. Business model
            formulaBean.bizModel = params.get(pointer++);

            // 3. Handle conditions and metric
            for (int i = pointer; i < params.size(); i++) {
                String param = params.get(i);
                String[] parts;
                if(param.contains("@")) {
                    parts = param.split("@", 2);
                }else{
                    parts = param.split("\\.", 2);
                }
                if (parts.length == 2) {
                    formulaBean.formulas.put(parts[0], parts[1]);
                }else{
                    formulaBean.metric = param;
                }
            }

            return formulaBean;
        }

        /**
         * The regex takes the trimmed text between V( and the first following ')', lazily and with
         * DOTALL so line breaks count; no match throws IllegalArgumentException rather than
         * KDBizException.
         */
        private static List<String> extractParams(String formula) {
            Matcher m = Pattern.compile("V\\(\\s*(.*?)\\s*\\)", Pattern.DOTALL)
                    .matcher(formula);

            if (!m.find()) {
                throw new IllegalArgumentException("Invalid V formula format");
            }

            List<String> params = new ArrayList<>();
            String content = m.group(1);
            int quoteLevel = 0;
            StringBuilder buffer = new StringBuilder();

            // Only quoted text is collected: each closing quote ends one parameter, so commas,
            // spaces and unquoted tokens outside quotes are ignored, an empty "" yields an empty
            // parameter and an unclosed last quote is dropped. Example: V( "BM1" , "Entity@E01" )
            // gives [BM1, Entity@E01].
            for (int i = 0; i < content.length(); i++) {
                char c = content.charAt(i);

                if (c == '"') {
                    quoteLevel ^= 1;
                    if (quoteLevel == 0) { // End of quoted value
                        params.add(buffer.toString());
                        buffer.setLength(0);
                    }
                } else if (quoteLevel == 1) {
                    buffer.append(c);
                } else if (c == ',' && buffer.length() == 0) {
                    // Skip commas between params
                }
            }
            return params;
        }
    }

    /**
     * Holds a dimension short number and member number split from one text, plus a selection flag
     * that starts false and changes only through setIsselect.
     */
    static class DimFormula {

        private String shortNum;
        private String memberNum;
        private boolean isselect;

        public DimFormula(String dimformula) {
            // Splits at the first SystemSeparator.DIM_MEMB_SEPARATOR; the separator must be
            // present, since an index of -1 makes the first substring throw.
            final int pointIndex = dimformula.indexOf(SystemSeparator.DIM_MEMB_SEPARATOR);
            this.shortNum = dimformula.substring(0, pointIndex);
            this.memberNum = dimformula.substring(pointIndex + 1, dimformula.length());
            this.isselect = false;
        }

        public String getShortNum() {
            return shortNum;
        }

        public String getMemberNum() {
            return memberNum;
        }

        public boolean isIsselect() {
            return isselect;
        }

        public void setIsselect(boolean isselect) {
            this.isselect = isselect;
        }
    }


}
