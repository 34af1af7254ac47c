// Stand-in for the host platform: model caches by model id, built from the store on first use and dropped
// when a caller invalidates the model (or the store is cleared).
package kd.epm.epbs.common.model.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.cache.ThreadCache;

public class EpbsModelCacheHelper {
    private static final Map<Long, EpbsModelCache> CACHES = new ConcurrentHashMap<>();

    public static EpbsModelCache get(long modelId) {
        return CACHES.computeIfAbsent(modelId, EpbsModelCache::new);
    }

    /** By the model's number (or show number); the app number is not checked. Null when not found. */
    public static EpbsModelCache get(String modelNumber, String appNumber) {
        QFilter f = new QFilter("number", "=", modelNumber).or(new QFilter("shownumber", "=", modelNumber));
        DynamicObject row = QueryServiceHelper.queryOne("epbs_model", "id", new QFilter[] {f});
        return row == null ? null : get(row.getLong("id"));
    }

    public static EpbsModelCache getCacheClearThreadOnlyForBuildModel(long modelId) {
        invalidateModelKeyById(modelId);
        return get(modelId);
    }

    public static void invalidateModelKeyById(long modelId) {
        CACHES.remove(modelId);
        ThreadCache.clear();
    }

    /** Drops every model cache (the store was cleared or reloaded). */
    public static void invalidateAll() {
        CACHES.clear();
        ThreadCache.clear();
    }
}
