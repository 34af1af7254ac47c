// Stand-in for the host platform: string checks.
package kd.epm.epdm.common.spread.common.util;

public class StringUtil {

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}
