// Stand-in for the host platform: per-thread messages of the rules being run, keyed by rule (or any key).
package kd.epm.epbs.business.rules.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class TraceLogCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<?> creator) {
        return (T) CACHE.get().computeIfAbsent(key, k -> creator.get());
    }
}
