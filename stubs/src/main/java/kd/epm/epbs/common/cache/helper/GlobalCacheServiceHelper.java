// Stand-in for the host platform: the global (cross-request) caches. "Node" entries belong to a process: a key
// that threads of the same run share (getOrCreateCacheKey / setCacheKey).
package kd.epm.epbs.common.cache.helper;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class GlobalCacheServiceHelper {
    private static final String NODE_KEY = "GlobalCacheServiceHelper.nodeKey";
    private static final String CHK_PREFIX = "CHKCHECK_CACHE_PREFIX";

    public static ICache getCommonCache() {
        return CacheGenFactory.getCommonCache();
    }

    public static String getOrCreateCacheKey() {
        return ThreadCache.get(NODE_KEY, GlobalIdUtil::genStringId);
    }

    public static void setCacheKey(String key) {
        ThreadCache.put(NODE_KEY, key);
    }

    public static <T> T getOrLoadNode(String key, CacheLoader<T> loader) {
        return getCommonCache().getOrLoad("node|" + getOrCreateCacheKey() + "|" + key, loader);
    }

    public static <T> T getOrLoadNodeFixKey(String key, CacheLoader<T> loader) {
        return getCommonCache().getOrLoad("node|fix|" + key, loader);
    }

    public static <T> T getOrLoadFromCommonCache(String key, CacheLoader<T> loader) {
        return getCommonCache().getOrLoad(key, loader);
    }

    /** Cached until the next articulation check run clears the CHKCHECK_CACHE_PREFIX entries. */
    public static <T> T getOrLoadChkCheckCache(String key, CacheLoader<T> loader) {
        return CacheGenFactory.getTemporaryCache().getOrLoad(CHK_PREFIX + key, loader);
    }

    public static void invalidateCacheByKey(String key) {
        getCommonCache().invalidateByKey(key);
        getCommonCache().invalidateByKey("node|fix|" + key);
        getCommonCache().invalidateByKey("node|" + getOrCreateCacheKey() + "|" + key);
    }
}
