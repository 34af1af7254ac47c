// Stand-in for the host platform: an in-process cache with a timeout (seconds) and an item limit (oldest go first).
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final CacheConfigInfo config;
    private final Map<String, Object[]> items = new LinkedHashMap<>();

    public LocalMemoryCache(CacheConfigInfo config) {
        this.config = config == null ? new CacheConfigInfo() : config;
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() > (Long) item[1]) {
            items.remove(key);
            return null;
        }
        return item[0];
    }

    public synchronized void put(String key, Object value) {
        long expire = config.getTimeout() > 0 ? System.currentTimeMillis() + config.getTimeout() * 1000L : Long.MAX_VALUE;
        items.remove(key);
        items.put(key, new Object[] {value, expire});
        if (config.getMaxItemSize() > 0) {
            Iterator<String> it = items.keySet().iterator();
            while (items.size() > config.getMaxItemSize() && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    public synchronized void remove(String... keys) {
        for (String key : keys) {
            items.remove(key);
        }
    }

    public synchronized void removeStartsWith(String prefix) {
        items.keySet().removeIf(k -> k.startsWith(prefix));
    }

    public synchronized void clear() {
        items.clear();
    }
}
