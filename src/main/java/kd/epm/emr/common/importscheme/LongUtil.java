/*
 * Reads ids: isvalidLong tests a boxed id, and toLong turns numbers or numeric text into a
 * primitive long.
 */
package kd.epm.emr.common.importscheme;

import java.math.BigDecimal;

/**
 * Id helpers: an id is valid when it is set and not 0.
 */
public class LongUtil {

    private LongUtil() {
    }

    public static boolean isvalidLong(Long value) {
        // The comparison unboxes the value, so it tests the number, not the reference.
        return value != null && value != 0L;
    }

    /**
     * Numbers and numeric text as a long; null and empty text give 0.
     */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        // Text goes through BigDecimal, so "12.9" gives 12 and text that is not a number throws
        // NumberFormatException.
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }
}
