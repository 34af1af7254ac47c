/*
 * Hands out one module model cache per model id and ties its life to the platform model cache.
 * Every get first fetches the platform cache. It then compares that cache by identity with the one
 * recorded when the module cache was built, and builds a new module cache when the two differ.
 */
package kd.epm.emr.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Gives the module's model cache of a model. It lives as long as the platform's model cache of
 * the same model: when that one was invalidated and rebuilt, this one is rebuilt too.
 */
public class EmrModelCacheHelper {

    /**
     * Maps a model id to the module cache and the platform cache instance it was built against.
     */
    private static final Map<Long, Entry> CACHES = new ConcurrentHashMap<>();

    private EmrModelCacheHelper() {
    }

    public static EmrModelCache get(long modelId) {
        EpbsModelCache base = EpbsModelCacheHelper.get(modelId);
        Entry entry = CACHES.get(modelId);
        // Compares by identity: a rebuilt platform cache is a new instance, so this check detects
        // that the old one was invalidated.
        if (entry == null || entry.base != base) {
            entry = new Entry(base, new EmrModelCache(modelId));
            CACHES.put(modelId, entry);
        }
        return entry.cache;
    }

    public static EmrModelCache get(Long modelId) {
        // Unboxes the id, so a null id throws NullPointerException.
        return get(modelId.longValue());
    }

    /**
     * By model number; null when there is no such model.
     */
    public static EmrModelCache get(String modelNumber) {
        EpbsModelCache base = EpbsModelCacheHelper.get(modelNumber, null);
        return base == null ? null : get(base.getModel().getId());
    }

    private static final class Entry {
        private final EpbsModelCache base;
        private final EmrModelCache cache;

        private Entry(EpbsModelCache base, EmrModelCache cache) {
            this.base = base;
            this.cache = cache;
        }
    }
}
