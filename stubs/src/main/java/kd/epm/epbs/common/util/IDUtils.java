// Stand-in for the host platform: ids are longs; null, "", 0 and text that is no number mean no id.
package kd.epm.epbs.common.util;

import java.util.Objects;

public class IDUtils {
    public static boolean isNull(Object id) {
        return toLong2(id) == 0L;
    }

    public static boolean isNotNull(Object id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotEmptyLong(Long id) {
        return !isEmptyLong(id);
    }

    public static boolean isEmptyObj(Object id) {
        return isNull(id);
    }

    /** The id as a Long; 0 when there is none. */
    public static Long toLong(Object id) {
        return toLong2(id);
    }

    public static long toLong2(Object id) {
        if (id == null) {
            return 0L;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return new java.math.BigDecimal(s).longValue();
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static String toString(Object id) {
        return id == null ? "0" : String.valueOf(toLong2(id));
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(toLong2(a), toLong2(b));
    }
}
