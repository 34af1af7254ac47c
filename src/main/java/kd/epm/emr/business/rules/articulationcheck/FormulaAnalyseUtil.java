/*
 * Turns the JSON result map stored with a formula check into display data. The map holds
 * leftResultMap and rightResultMap, each with the side's formula text (leftformula or
 * rightformula) and the value of every factor the PATTERN_FORMULA regex finds in it.
 * packageFormulaResult shows one side as a template with #{factor} placeholders and adds one
 * drilldown row per factor, while packFormulaResult substitutes the values straight into both
 * formulas. getFormula and getFormulaMap pick the side from the field key: "leftresultcol" means
 * left and any other key means right, as in getFullFormula and getResult for row columns.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.emr.common.constant.ArticulationCheckConstant;
import kd.epm.epbs.common.util.NumberUtil;

import org.apache.commons.lang.StringUtils;

public class FormulaAnalyseUtil {

    protected static Log log = LogFactory.getLog(FormulaAnalyseUtil.class);

    /**
     * 构造公式检查结果的下钻数据集
     *
     * @param e                公式检查结果查询结果集
     * @param data             下钻结果集
     * @param result           公式检查结果
     * @param resultMap        公式检查过程集
     * @param fieldKey         左右公式标识
     * @param templateTextItem 模板列
     */
    public static void packageFormulaResult(PackageDataEvent e,
                                            List<Map<String, Object>> data,
                                            String result,
                                            String resultMap,
                                            String fieldKey,
                                            TemplateTextItem templateTextItem,
                                            Set<String> noTempFormulas) {
        try {
            // A JSON parse failure is only logged, leaving templateTextItem and data untouched.
            Map<String, Object> allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
            String formula = getFormula(fieldKey, allFormulaMap);
            // No formula, including a missing side map, falls back to the row's plain leftresult
            // or rightresult column.
            if (StringUtils.isBlank(formula)) {
                templateTextItem.setTem(getResult(e, fieldKey));
                return;
            }

            //是否包含特殊公式
            if (ArticulationCheckHelper.isSpecialFormula(formula)) {
                // Function names are lowered before factors are matched.
                formula = lowerLinkFormula(formula);
            }
            Matcher matcher = ArticulationCheckConstant.PATTERN_FORMULA.matcher(formula);
            // 倒序排列，使前缀相同的较长因子先替换
            Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
            Set<String> negativeNumber = new HashSet<>();
            Map<String, Object> formulaMap = new HashMap<>(16);
            while (matcher.find()) {
                String group = matcher.group();
                treeSet.add(group);
                Object value = getFormulaMap(fieldKey, allFormulaMap).get(group);
                // Text values are wrapped in double quotes so they display as strings.
                if (value instanceof String) {
                    formulaMap.put(group, String.format("\"%s\"", value));
                    continue;
                }
                // 避免挂属性 区域 条件取数等情况 -1.00 识别为负数
                String str = Objects.toString(value);
                // Only values that parse as numbers are tested, and text values have already been
                // handled, so quoted text never counts as negative.
                if (NumberUtil.isNumber(str)) {
                    if (new BigDecimal(str).compareTo(BigDecimal.ZERO) < 0) {
                        negativeNumber.add(group);
                    }
                }
                formulaMap.put(group, value);
            }
            // True when nothing but factors and whitespace remains after removing every match,
            // e.g. a formula that is a single factor.
            boolean onlyOneFactor = "".equals(formula.replaceAll(ArticulationCheckConstant.PATTERN_FORMULA.pattern(), "").trim());
            // Replacements are collected first and applied in a single pass, so a shorter factor
            // cannot overwrite part of a longer one.
            Map<String, String> replacements = new HashMap<>(16);
            for (String s : treeSet) {
                // Factors in noTempFormulas get their value inlined, formatted by
                // NumberQuantileValueUtil, with a missing value shown as 0.
                if (noTempFormulas.contains(s)) {
                    String rawVal = formulaMap.get(s) == null ? "0" : Objects.toString(formulaMap.get(s));
                    replacements.put(s, NumberQuantileValueUtil.change2QuantileValueActual(rawVal));
                } else if (negativeNumber.contains(s) && (!onlyOneFactor)) {
                    replacements.put(s, String.format("(#{%s})", s));

                } else {
                    // A text value carrying an exception message replaces the whole formula and
                    // drops the replacements gathered so far; factors later in the order can still
                    // add theirs, which then apply to matches inside that message.
                    if (formulaMap.get(s) instanceof String && ((String) formulaMap.get(s)).contains("Exception: ")) {
                        replacements.clear();
                        formula = ((String) formulaMap.get(s));
                    } else {
                        replacements.put(s, String.format("#{%s}", s));
                    }
                }

            }
            Matcher replacer = ArticulationCheckConstant.PATTERN_FORMULA.matcher(formula);
            StringBuffer sb = new StringBuffer();
            // Matches with no replacement are kept as found; quoteReplacement keeps $ and
            // backslashes in values literal.
            while (replacer.find()) {
                String rep = replacements.get(replacer.group());
                replacer.appendReplacement(sb, Matcher.quoteReplacement(rep == null ? replacer.group() : rep));
            }
            replacer.appendTail(sb);
            formula = sb.toString();
            templateTextItem.setTem(formula);
            // Set when any factor of the formula has a text value; it decides how missing values
            // are shown below.
            AtomicBoolean hasText = new AtomicBoolean(false);
            formulaMap.forEach((k1, v1) -> {
                if (!hasText.get() && treeSet.contains(k1) && (v1 instanceof String)) {
                    hasText.set(true);
                }
            });
            for (Map.Entry<String, Object> entry : formulaMap.entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                // A missing factor value becomes an empty quoted string when the formula has text
                // values, otherwise 0.
                if (treeSet.contains(k) && v == null) {
                    if (hasText.get()) {
                        v = "\"\"";
                    } else {
                        v = "0";
                    }
                } else {
                    v = String.valueOf(v);
                }
                // Reassigning an existing key does not change the map's structure, so the
                // iteration over entrySet carries on.
                formulaMap.put(k, v);
                Map<String, Object> map = new HashMap<>(3);
                map.put("key", k);
                map.put("id", e.getRowData().getLong("id"));
                // Blank values show the caller's result text instead; others are formatted by
                // NumberQuantileValueUtil. Each row carries the factor key and the row id.
                if (StringUtils.isBlank(Objects.toString(v))) {
                    map.put("text", result);
                } else {
                    map.put("text", NumberQuantileValueUtil.change2QuantileValueActual(Objects.toString(v)));
                }
                data.add(map);
            }
        } catch (IOException ioException) {
            log.error("resultmap json2object error!", ioException);
        }
    }

    /**
     * 将公式中大写的函数名转为小写
     *
     * @param formula 公式
     */
    private static String lowerLinkFormula(String formula) {
        // Only ROUND, ABS and LEN in uppercase and followed directly by an opening bracket are
        // changed.
        formula = formula.replace("ROUND(", "round(");
        formula = formula.replace("ABS(", "abs(");
        formula = formula.replace("LEN(", "len(");
        return formula;
    }

    /**
     * Builds display strings for both sides: every factor in a side's formula is replaced with its
     * value and the whole string is passed through NumberQuantileValueUtil, stored under "left"
     * and "right". A side missing from the JSON has no entry, and unreadable JSON gives an empty
     * map.
     */
    public static Map<String, String> packFormulaResult(String resultMap) {
        Map<String, Object> allFormulaMap = null;
        try {
            allFormulaMap = JSONUtils.cast(resultMap, HashMap.class);
        } catch (IOException e) {
            return new HashMap<>();
        }
        Map<String, String> leftAndRightResultMap = new HashMap<>();
        if (allFormulaMap.containsKey("leftResultMap")) {
            Object lmap = allFormulaMap.get("leftResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> lresultMap = (Map<String, Object>) lmap;
                if (lresultMap.containsKey("leftformula")) {
                    String leftFormula = Objects.toString(lresultMap.get("leftformula"));
                    Matcher matcher = ArticulationCheckConstant.PATTERN_FORMULA.matcher(leftFormula);
                    // Descending order replaces longer factors first: A10 comes before A1, so
                    // replacing A1 afterwards cannot break A10.
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    boolean onlyOneFactor = "".equals(leftFormula.replaceAll(ArticulationCheckConstant.PATTERN_FORMULA.pattern(), "").trim());
                    // Unlike packageFormulaResult, function names are lowered after factors have
                    // been collected.
                    String leftResult = lowerLinkFormula(leftFormula);
                    for (String key : treeSet) {
                        Object result = lresultMap.get(key);
                        if (result == null) {
                            // A factor with no value shows as 0.00.
                            leftResult = leftResult.replace(key, "0.00");
                            continue;
                        }
                        // Negative values are bracketed unless the formula is factors only, as in
                        // packageFormulaResult, and are then inserted unformatted.
                        if (!onlyOneFactor && NumberUtil.isNegativeNumber(Objects.toString(result))) {
                            leftResult = leftResult.replace(key, String.format("(%s)", result));
                        } else {
                            leftResult = leftResult.replace(key, NumberQuantileValueUtil.change2QuantileValueActual(Objects.toString(result)));
                        }
                    }
                    leftAndRightResultMap.put("left", NumberQuantileValueUtil.change2QuantileValueActual(leftResult));
                }
            }
        }

        // Same steps as the left side, applied to rightResultMap and rightformula.
        if (allFormulaMap.containsKey("rightResultMap")) {
            Object lmap = allFormulaMap.get("rightResultMap");
            if (lmap instanceof Map) {
                Map<String, Object> rresultMap = (Map<String, Object>) lmap;
                if (rresultMap.containsKey("rightformula")) {
                    String rightFormula = Objects.toString(rresultMap.get("rightformula"));
                    Matcher matcher = ArticulationCheckConstant.PATTERN_FORMULA.matcher(rightFormula);
                    Set<String> treeSet = new TreeSet<>((s1, s2) -> s2.compareToIgnoreCase(s1));
                    while (matcher.find()) {
                        treeSet.add(matcher.group());
                    }
                    boolean onlyOneFactor = "".equals(rightFormula.replaceAll(ArticulationCheckConstant.PATTERN_FORMULA.pattern(), "").trim());
                    String rightResult = lowerLinkFormula(rightFormula);
                    for (String key : treeSet) {
                        Object result = rresultMap.get(key);
                        if (result == null) {
                            rightResult = rightResult.replace(key, "0.00");
                            continue;
                        }
                        if (!onlyOneFactor && NumberUtil.isNegativeNumber(Objects.toString(result))) {
                            rightResult = rightResult.replace(key, String.format("(%s)", result));
                        } else {
                            rightResult = rightResult.replace(key, NumberQuantileValueUtil.change2QuantileValueActual(Objects.toString(result)));
                        }
                    }
                    leftAndRightResultMap.put("right", NumberQuantileValueUtil.change2QuantileValueActual(rightResult));
                }
            }
        }

        return leftAndRightResultMap;
    }

    /**
     * 根据左右标识取公式
     */
    private static String getFormula(String fieldKey, Map<String, Object> allFormulaMap) {
        // A missing side map or formula key gives null, which the caller treats as blank.
        Map<String, Object> formulaMap = getFormulaMap(fieldKey, allFormulaMap);
        if (formulaMap == null) {
            return null;
        }
        if ("leftresultcol".equals(fieldKey)) {
            return formulaMap.containsKey("leftformula") ? Objects.toString(formulaMap.get("leftformula")) : null;
        } else {
            return formulaMap.containsKey("rightformula") ? Objects.toString(formulaMap.get("rightformula")) : null;
        }
    }

    /**
     * 根据左右标识取公式左右对应解析map
     */
    private static Map<String, Object> getFormulaMap(String fieldKey, Map<String, Object> allFormulaMap) {
        if ("leftresultcol".equals(fieldKey)) {
            return (Map<String, Object>) allFormulaMap.get("leftResultMap");
        } else {
            return (Map<String, Object>) allFormulaMap.get("rightResultMap");
        }
    }

    /**
     * 根据左右标识取左右完整公式
     */
    public static String getFullFormula(PackageDataEvent e, String fieldKey) {
        // Any field key other than leftresultcol reads the right-side column.
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("fulllformula");
        } else {
            return e.getRowData().getString("fullrformula");
        }
    }

    /**
     * 根据左右标识取左右结果
     */
    public static String getResult(PackageDataEvent e, String fieldKey) {
        if (fieldKey.equals("leftresultcol")) {
            return e.getRowData().getString("leftresult");
        } else {
            return e.getRowData().getString("rightresult");
        }
    }

}
