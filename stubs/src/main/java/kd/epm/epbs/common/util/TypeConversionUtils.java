// Stand-in for the host platform: conversions of loosely typed values; what cannot convert gives null (a number from
// text that is no number throws).
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

public class TypeConversionUtils {
    public static BigDecimal objToBigDecimal(Object v) {
        if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
            return null;
        }
        return NumberUtil.isBigDecimal(v) ? NumberUtil.toBigDecimal(v) : new BigDecimal(v.toString().trim());
    }

    public static Date objToDate(Object v) {
        try {
            return OlapDateUtils.getDate(v);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String objToString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return DateTimeUtils.format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
