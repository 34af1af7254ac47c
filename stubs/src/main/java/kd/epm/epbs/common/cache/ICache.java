// Stand-in for the host platform: a cache of the base services.
package kd.epm.epbs.common.cache;

import kd.bos.cache.CacheLoader;
import kd.epm.epbs.common.enums.CacheTypeEnum;

public interface ICache {
    CacheTypeEnum getCacheType();

    Object getIfPresent(String key);

    <T> T getOrLoad(String key, CacheLoader<T> loader);

    void put(String key, Object value);

    void invalidateByKey(String key);

    void invalidateByKeys(String[] keys);

    void invalidateStartsWithKey(String prefix);
}
