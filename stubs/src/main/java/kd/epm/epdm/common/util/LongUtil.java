// Stand-in for the host platform: reads a long from a number or text (0 when empty).
package kd.epm.epdm.common.util;

public class LongUtil {

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }
}
