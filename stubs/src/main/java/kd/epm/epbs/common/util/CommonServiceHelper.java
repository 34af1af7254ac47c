// Stand-in for the host platform: common helpers.
package kd.epm.epbs.common.util;

public class CommonServiceHelper {
    public static String getStackTraceStr(Throwable t) {
        return ThrowableHelper.toString(t);
    }
}
