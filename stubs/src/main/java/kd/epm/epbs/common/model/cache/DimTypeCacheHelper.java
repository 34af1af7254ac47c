// Stand-in for the host platform: access to the dimension types, read from the store on each call.
package kd.epm.epbs.common.model.cache;

public class DimTypeCacheHelper {
    public static DimTypeCache get() {
        return new DimTypeCache();
    }
}
