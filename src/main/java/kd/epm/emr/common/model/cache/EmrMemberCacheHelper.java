/*
 * Builds the module's wrapper around a dimension's platform member cache, found either by
 * dimension id or by dimension number.
 */
package kd.epm.emr.common.model.cache;

import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Gives the module's view of a dimension's member cache.
 */
public class EmrMemberCacheHelper {

    private EmrMemberCacheHelper() {
    }

    public static EmrMemberCache get(long modelId, long dimId) {
        // Creates a new wrapper on each call; it keeps only the model id and the platform cache.
        return new EmrMemberCache(modelId, EpbsMemberCacheHelper.get(modelId, dimId));
    }

    public static EmrMemberCache get(long modelId, String dimNumber) {
        return new EmrMemberCache(modelId, EpbsMemberCacheHelper.get(modelId, dimNumber));
    }
}
