// Stand-in for the host platform: the member cache of a dimension, kept by its model cache.
package kd.epm.epbs.common.model.cache;

public class EpbsMemberCacheHelper {
    public static EpbsMemberCache get(long modelId, long dimId) {
        return EpbsModelCacheHelper.get(modelId).getMemberCache(dimId);
    }

    public static EpbsMemberCache get(long modelId, String dimNumber) {
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        return mc.getMemberCache(mc.getDimension(dimNumber).getId());
    }
}
