// Stand-in for the host platform: collection checks.
package kd.epm.epdm.business.di.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
