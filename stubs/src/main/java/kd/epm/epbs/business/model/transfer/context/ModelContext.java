// Stand-in for the host platform: the model a transfer works on and the id maps an import builds (entity -> old id -> new id,
// and per new dimension id the member id map).
package kd.epm.epbs.business.model.transfer.context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ModelContext {
    /** Ids that keep their value on import (preset records shared by every model). */
    protected static final Set<Long> fixIdSet = new HashSet<>();
    private final long modelId;
    private final Map<String, Map<Long, Long>> oldNewIdMap = new LinkedHashMap<>();
    private final Map<Long, Map<Long, Long>> memberOldNewIdMap = new HashMap<>();
    private final Map<String, Object> importFileMap = new HashMap<>();

    public ModelContext(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(modelId);
    }

    public static boolean isFixId(Long id) {
        return fixIdSet.contains(id);
    }

    public Map<String, Map<Long, Long>> getOldNewIdMap() {
        return oldNewIdMap;
    }

    /** Every old id -> new id, whatever the entity. */
    public Map<Long, Long> getAllOldNewIdMap() {
        Map<Long, Long> all = new HashMap<>();
        for (Map<Long, Long> m : oldNewIdMap.values()) {
            all.putAll(m);
        }
        return all;
    }

    /** Old member id -> new member id of the dimension (by its new id). */
    public Map<Long, Long> getMemberOldNewIdMap(long newDimId) {
        return memberOldNewIdMap.computeIfAbsent(newDimId, k -> new HashMap<>());
    }

    /** Files that came with an import package, by name. */
    public Map<String, Object> getImportFileMap() {
        return importFileMap;
    }
}
