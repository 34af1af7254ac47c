// Stand-in for the host platform: hands out the in-process caches (one instance per name).
package kd.bos.cache;

import java.util.Map;

import stubhost.Host;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();
    private final Map<String, DistributeSessionlessCache> distributeCaches = Host.cacheMap("distributeCaches");
    private final Map<String, LocalMemoryCache> localCaches = Host.cacheMap("localCaches");

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /**
     * The policy argument is ignored in this stub, while the platform applies its retry and
     * error-ignoring settings.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return distributeCaches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(accountId + "|" + region, k -> new LocalMemoryCache(config));
    }
}
