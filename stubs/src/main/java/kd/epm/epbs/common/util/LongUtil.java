// Stand-in for the host platform: long conversions (null or text that is no number give 0).
package kd.epm.epbs.common.util;

public class LongUtil {
    public static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new java.math.BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    /** A usable id: not null and not 0. */
    public static boolean isvalidLong(Object v) {
        return v != null && toLong(v) != 0L;
    }
}
