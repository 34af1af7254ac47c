// Stand-in for the host platform: property caches of a dimension, read from the store on each call.
package kd.epm.epbs.common.model.cache;

public class EpbsPropCacheHelper {
    public static EpbsPropCache get(long modelId, long dimId) {
        return new EpbsPropCache(modelId, dimId);
    }

    public static EpbsPropCache get(long modelId, String dimNumber) {
        return get(modelId, EpbsModelCacheHelper.get(modelId).getDimension(dimNumber).getId());
    }
}
