/*
 * Caches one EntityChangeCache per entity dimension id: get builds it on first use, and invalidate
 * drops the entry so the next get reloads it.
 */
package kd.epm.emr.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one EntityChangeCache per entity dimension until it is invalidated (after members are
 * imported or changed).
 */
public class EntityChangeCacheHelper {

    private static final Map<Long, EntityChangeCache> CACHES = new ConcurrentHashMap<>();

    private EntityChangeCacheHelper() {
    }

    public static EntityChangeCache get(long entityDimId) {
        // computeIfAbsent runs the loading constructor at most once for an absent key, and
        // concurrent callers for the same id wait for it to finish.
        return CACHES.computeIfAbsent(entityDimId, EntityChangeCache::new);
    }

    public static void invalidate(long entityDimId) {
        CACHES.remove(entityDimId);
    }
}
