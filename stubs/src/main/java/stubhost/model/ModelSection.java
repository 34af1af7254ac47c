// Stand-in for the host platform: drops the model/member caches and the common cache (which holds what was read
// from the store) when the store is cleared. Loads no data.
package stubhost.model;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Section;

public class ModelSection implements Section {
    @Override
    public String key() {
        return "modelcache";
    }

    @Override
    public void load(Object json) {
        clear();
    }

    @Override
    public Object changes() {
        return null;
    }

    @Override
    public void clear() {
        EpbsModelCacheHelper.invalidateAll();
        ThreadCache.clear();
        kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("");
    }
}
