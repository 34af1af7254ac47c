// Stand-in for the host platform: the application cache shared by all requests (in process, with optional expiry
// in milliseconds).
package kd.epm.epbs.common.cache.helper;

import java.util.Map;

public class AppCacheServiceHelper {
    private static final Map<String, Object[]> CACHE = stubhost.Host.cacheMap("appCache");

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        Object[] item = CACHE.get(key);
        if (item == null) {
            return null;
        }
        if (item[1] != null && System.currentTimeMillis() > (Long) item[1]) {
            CACHE.remove(key);
            return null;
        }
        return (T) item[0];
    }

    public static <T> T get(String key, Class<T> type) {
        Object v = get(key);
        return type.cast(v);
    }

    public static String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public static void put(String key, Object value) {
        CACHE.put(key, new Object[] {value, null});
    }

    public static void put(String key, Object value, int timeoutMillis) {
        CACHE.put(key, new Object[] {value, System.currentTimeMillis() + timeoutMillis});
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
