// Stand-in for the host platform: a per-thread cache (a map held by the thread).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, CacheLoader<?> loader) {
        Map<Object, Object> map = CACHE.get();
        if (map.containsKey(key)) {
            return (T) map.get(key);
        }
        T value = (T) loader.load();
        map.put(key, value);
        return value;
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    /** A copy of what this thread holds now. */
    public static Map<Object, Object> entries() {
        return new HashMap<>(CACHE.get());
    }

    /** Drops everything this thread cached (the host does it at the end of a request). */
    public static void clear() {
        CACHE.get().clear();
    }
}
