// Stand-in for the host platform: the shared caches of the base services, in memory.
package kd.epm.epbs.common.cache.factory;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.epm.epbs.common.cache.AbstractLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.enums.CacheTypeEnum;

public class CacheGenFactory {
    private static final ICache TEMPORARY = create("epbs_$temporaryCache", 600);
    private static final ICache COMMON = create("epbs_$commonCache", 86400);

    static ICache create(String region, int timeoutSeconds) {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setTimeout(timeoutSeconds);
        return new AbstractLocalMemoryCache(CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("", region, config)) {
            public CacheTypeEnum getCacheType() {
                return CacheTypeEnum.CustomCache;
            }
        };
    }

    public static ICache getTemporaryCache() {
        return TEMPORARY;
    }

    public static ICache getCommonCache() {
        return COMMON;
    }
}
