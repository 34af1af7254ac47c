// Stand-in for the host platform: enum caches, read from the store on each call.
package kd.epm.epbs.common.model.cache;

import kd.epm.epbs.common.model.bean.EnumValueBean;

public class EpbsEnumCacheHelper {
    public static EpbsEnumCache get(long modelId, long enumId) {
        return new EpbsEnumCache(enumId);
    }

    public static EpbsEnumCache getThreadCache(long modelId, long enumId) {
        return get(modelId, enumId);
    }

    /** The value with that number (or, failing that, that name). */
    public static EnumValueBean getEnumBean(long modelId, long enumId, String value) {
        EpbsEnumCache c = get(modelId, enumId);
        EnumValueBean v = c.getEnumValue(value);
        return v != null ? v : c.getEnum().getEnumValueBeanByNameMap().get(value);
    }
}
