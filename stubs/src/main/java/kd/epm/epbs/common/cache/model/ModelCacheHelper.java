// Stand-in for the host platform: the model cache by model id (through the model metadata cache).
package kd.epm.epbs.common.cache.model;

import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelCacheHelper {
    public static ModelCache get(Long modelId) {
        return new ModelCache(EpbsModelCacheHelper.get(modelId).getModel());
    }
}
