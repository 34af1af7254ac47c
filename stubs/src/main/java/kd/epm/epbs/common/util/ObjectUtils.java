// Stand-in for the host platform: null-safe equality.
package kd.epm.epbs.common.util;

import java.util.Objects;

public class ObjectUtils {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
