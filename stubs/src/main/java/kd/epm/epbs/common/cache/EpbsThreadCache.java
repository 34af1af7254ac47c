// Stand-in for the host platform: per-thread caching under composite keys, and member/view look-ups.
package kd.epm.epbs.common.cache;

import java.util.Arrays;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EpbsThreadCache {
    private static Object key(Object... parts) {
        return "EpbsThreadCache|" + Arrays.deepToString(parts);
    }

    public static <T> T get(Object k1, Object k2, Object k3, CacheLoader<T> loader) {
        return ThreadCache.get(key(k1, k2, k3), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, CacheLoader<T> loader) {
        return ThreadCache.get(key(k1, k2, k3, k4), loader);
    }

    public static <T> T get(Object k1, Object k2, Object k3, Object k4, Object k5, CacheLoader<T> loader) {
        return ThreadCache.get(key(k1, k2, k3, k4, k5), loader);
    }

    public static MemberBean findMemberBeanById(Long modelId, String dimNumber, Long memberId) {
        if (modelId == null || dimNumber == null || memberId == null) {
            return null;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dimNumber);
        return cache == null ? null : cache.getMember(memberId);
    }

    public static MemberBean findMemberBeanByNum(Long modelId, String dimNumber, String viewNumber, String memberNumber) {
        if (modelId == null || dimNumber == null || memberNumber == null) {
            return null;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dimNumber);
        return cache == null ? null : cache.getMember(viewNumber, memberNumber);
    }

    public static MemberBean findMemberBeanByNum(Long modelId, String dimNumber, Long viewId, String memberNumber) {
        if (modelId == null || dimNumber == null || memberNumber == null) {
            return null;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dimNumber);
        return cache == null ? null : cache.getMember(viewId, memberNumber);
    }

    public static ViewBean findViewBeanById(Long modelId, Long viewId) {
        return modelId == null || viewId == null ? null : EpbsModelCacheHelper.get(modelId).getViewById(viewId);
    }

    public static ViewBean findViewBeanByNum(Long modelId, String dimNumber, String viewNumber) {
        return modelId == null ? null : EpbsModelCacheHelper.get(modelId).getView(dimNumber, viewNumber);
    }
}
