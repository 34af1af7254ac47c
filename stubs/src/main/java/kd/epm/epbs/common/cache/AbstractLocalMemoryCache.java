// Stand-in for the host platform: a cache over an in-process local memory cache; a loaded null is not kept.
package kd.epm.epbs.common.cache;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.LocalMemoryCache;

public abstract class AbstractLocalMemoryCache implements ICache {
    private final LocalMemoryCache cache;

    protected AbstractLocalMemoryCache(LocalMemoryCache cache) {
        this.cache = cache;
    }

    public Object getIfPresent(String key) {
        return cache.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrLoad(String key, CacheLoader<T> loader) {
        Object value = cache.get(key);
        if (value == null) {
            value = loader.load();
            if (value != null) {
                cache.put(key, value);
            }
        }
        return (T) value;
    }

    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public void invalidateByKey(String key) {
        cache.remove(key);
    }

    public void invalidateByKeys(String[] keys) {
        cache.remove(keys);
    }

    public void invalidateStartsWithKey(String prefix) {
        cache.removeStartsWith(prefix);
    }
}
