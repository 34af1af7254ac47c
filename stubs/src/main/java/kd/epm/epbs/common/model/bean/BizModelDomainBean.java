// Stand-in for the host platform: a business domain (row of emr_businessdomain) with its dimensions and their
// views (emr_dimmodelref rows of the domain).
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class BizModelDomainBean extends BaseBean {
    private static final long serialVersionUID = 1L;
    private transient EpbsModelCache modelCache;
    private boolean consolidation;
    private final Map<Long, List<Long>> dimViewMap = new LinkedHashMap<>();

    public void setModelCache(EpbsModelCache modelCache) {
        this.modelCache = modelCache;
    }

    public boolean isConsolidation() {
        return consolidation;
    }

    public void setConsolidation(boolean consolidation) {
        this.consolidation = consolidation;
    }

    /** Dimension id -> view ids, in the domain's dimension order. */
    public Map<Long, List<Long>> getDimViewMap() {
        return dimViewMap;
    }

    public List<Long> getDimViewIds(Long dimId) {
        List<Long> views = dimViewMap.get(dimId);
        return views == null ? new ArrayList<Long>() : views;
    }

    public Set<Long> getDimensions() {
        return new LinkedHashSet<>(dimViewMap.keySet());
    }

    public Set<Long> getDimensions(boolean withViews) {
        Set<Long> dims = new LinkedHashSet<>();
        for (Map.Entry<Long, List<Long>> e : dimViewMap.entrySet()) {
            if (!withViews || !e.getValue().isEmpty()) {
                dims.add(e.getKey());
            }
        }
        return dims;
    }

    public List<DimensionBean> getDimensionBeans(DimTypeEnum type) {
        List<DimensionBean> list = new ArrayList<>();
        for (Long dimId : dimViewMap.keySet()) {
            DimensionBean d = modelCache.getDimensionById(dimId);
            if (d != null && d.getDimType() != null && d.getDimType().getDimTypeEnum() == type) {
                list.add(d);
            }
        }
        return list;
    }

    /** An entity dimension of a consolidation domain. */
    public boolean isConsolidationDim(Long dimId) {
        if (!consolidation || !dimViewMap.containsKey(dimId)) {
            return false;
        }
        DimensionBean d = modelCache.getDimensionById(dimId);
        return d != null && d.getDimType() != null && d.getDimType().getDimTypeEnum() == DimTypeEnum.Entity;
    }

    /** The member with that number in one of the domain's views of the dimension. */
    public MemberBean getMember(Long dimId, String number) {
        List<Long> views = getDimViewIds(dimId);
        MemberBean found = null;
        for (MemberBean m : EpbsMemberCacheHelper.get(modelCache.getModel().getId(), dimId).getMembers()) {
            if (m.getNumber().equals(number) && (views.isEmpty() || views.contains(m.getViewId()))) {
                if (!m.isShare()) {
                    return m;
                }
                if (found == null) {
                    found = m;
                }
            }
        }
        return found;
    }
}
