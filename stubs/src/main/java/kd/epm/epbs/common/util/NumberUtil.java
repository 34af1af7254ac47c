// Stand-in for the host platform: number conversions and checks.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

public class NumberUtil {
    /** The value as a BigDecimal; null and blank give 0. */
    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim().replace(",", "");
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static int toInt(Object v) {
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : toBigDecimal(v).intValue();
    }

    public static boolean isBigDecimal(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Number) {
            return true;
        }
        try {
            new BigDecimal(v.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNumber(String s) {
        return isBigDecimal(s);
    }

    public static boolean isNegativeNumber(String s) {
        return isBigDecimal(s) && new BigDecimal(s.trim()).signum() < 0;
    }

    /** Not null and not 0. */
    public static boolean isNotNull(Object v) {
        return v != null && isBigDecimal(v) && toBigDecimal(v).signum() != 0;
    }
}
