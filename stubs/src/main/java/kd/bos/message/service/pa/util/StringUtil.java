// Stand-in for the host platform: string helpers of the message service.
package kd.bos.message.service.pa.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
