/*
 * Formats numeric strings with thousands separators using DecimalFormat patterns that differ only
 * in their fractional digits; empty strings and text NumberUtil does not accept as a decimal come
 * back unchanged.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 *数字千分位显示
 */
public class NumberQuantileValueUtil {
    public static String change2QuantileValue(String value, String scaleStr) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtil.isBigDecimal(value)) {
            BigDecimal bd = new BigDecimal(value);
            // scaleStr supplies the fraction part of the pattern, e.g. ".000" turns "1234567.8915"
            // into "1,234,567.892", since DecimalFormat rounds half-even.
            return parseNumber(",###,##0" + scaleStr, bd);
        }
        return value;
    }

    public static String change2QuantileValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtil.isBigDecimal(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Always two decimals: "1234567.891" becomes "1,234,567.89".
            return parseNumber(",###,##0.00", bd);
        }
        return value;
    }

    public static String change2QuantileValueDefault2Zero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtil.isBigDecimal(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Two to six decimals: "1234.5" becomes "1,234.50" and "1.1234567" becomes "1.123457".
            return parseNumber(",###,##0.00####", bd);
        }
        return value;
    }

    public static String change2QuantileValueNoEndZero(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtil.isBigDecimal(value)) {
            BigDecimal bd = new BigDecimal(value);
            // Up to six decimals with no trailing zeros: "1000.50" becomes "1,000.5".
            return parseNumber(",###,##0.######", bd);
        }
        return value;
    }

    public static String change2QuantileValueActual(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (NumberUtil.isBigDecimal(value)) {
            BigDecimal bd = new BigDecimal(value);
            // The scale after stripping zeros counts exactly the significant decimals: "12.340"
            // gives scale 2 and prints "12.34".
            int scale = bd.stripTrailingZeros().scale();
            //比如1000.00去掉末尾0后scale不大于0，则只能输出整数；
            if (scale <= 0) {
                return parseNumber(",###,##0", bd);
            }
            StringBuilder pattern = new StringBuilder(",###,##0.");
            for (int i = 0; i < scale; i++) {
                pattern.append("0");
            }
            return parseNumber(pattern.toString(), bd);
        }
        return value;
    }

    public static String parseNumber(String pattern, BigDecimal bd) {
        // Each call builds its own DecimalFormat, so no formatter state is shared between calls.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(bd);
    }
}
