// Stand-in for the host platform: collection checks.
package kd.epm.epbs.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /** Same elements with the same counts, in any order. */
    public static boolean isEqualCollection(Collection<?> a, Collection<?> b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.size() != b.size()) {
            return false;
        }
        Map<Object, Integer> counts = new HashMap<>();
        for (Object o : a) {
            counts.merge(o, 1, Integer::sum);
        }
        for (Object o : b) {
            Integer n = counts.get(o);
            if (n == null) {
                return false;
            }
            if (n == 1) {
                counts.remove(o);
            } else {
                counts.put(o, n - 1);
            }
        }
        return counts.isEmpty();
    }
}
