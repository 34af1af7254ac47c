// Stand-in for the host platform: string checks (empty means null or only whitespace).
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return !isEmpty(s);
    }
}
