// Stand-in for the host platform: string helpers of the integration cloud.
package kd.bos.isc.util.misc;

import java.util.Objects;

public class StringUtil {
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
