/*
 * Extends the platform model cache of one model with lookups built from its dimension, view and
 * member data. It offers dimensions keyed by id, a view by its number, an entity dimension found
 * from its from-entity dimension, and the year-to-date list of periods on the same level. Every
 * lookup scans the inherited collections each time it is called; nothing extra is cached here.
 */
package kd.epm.emr.common.model.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * The model cache of the module: the platform's model cache plus the lookups the module's rules
 * and data entry need.
 */
public class EmrModelCache extends EpbsModelCache {

    public EmrModelCache(long modelId) {
        super(Long.valueOf(modelId));
    }

    /**
     * Dimension id to dimension, in dimension order.
     */
    public Map<Long, DimensionBean> getDimensionMap() {
        // Builds a fresh map on each call, in the order getDimensionCollection returns the
        // dimensions.
        Map<Long, DimensionBean> map = new LinkedHashMap<>();
        for (DimensionBean d : getDimensionCollection()) {
            map.put(d.getId(), d);
        }
        return map;
    }

    /**
     * The view of the dimension with the given number; null when there is none.
     */
    public ViewBean getView(Long dimId, String viewNumber) {
        for (ViewBean v : getViewCollectionByDim(dimId)) {
            // The number must match exactly; the first match in view collection order wins.
            if (v.getNumber().equals(viewNumber)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The entity dimension whose from-entity dimension is the given one; null when none.
     */
    public DimensionBean getEntityDimensionByFrom(Long fromDimId) {
        // Guards the equals call below, which would throw on a null id.
        if (fromDimId == null) {
            return null;
        }
        for (DimensionBean entity : getDimensionsByDimType(DimTypeEnum.Entity)) {
            DimensionBean from = getFromEntityDimension(entity.getId());
            // The first entity dimension, in getDimensionsByDimType order, whose from-entity
            // dimension has this id wins.
            if (from != null && fromDimId.equals(from.getId())) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Year to date: the periods of the same level as the given one, from the first of the year up
     * to and including it, in period order.
     */
    public List<MemberBean> getYtdOffsetMember(MemberBean period) {
        List<MemberBean> result = new ArrayList<>();
        List<MemberBean> tree = EpbsMemberCacheHelper.get(getModel().getId(), period.getDimensionId())
                .getMembersTreeSort(period.getViewId(), null);
        for (MemberBean m : tree) {
            // Keeps only non-shared members on the period's level, in tree order; with months M1
            // to M12 under quarters, M3 yields [M1, M2, M3]. A shared period is itself skipped
            // here, so it never matches and ends in the fallback below.
            if (!m.getLevel().equals(period.getLevel()) || m.isShare()) {
                continue;
            }
            result.add(m);
            if (m.getId().equals(period.getId())) {
                return result;
            }
        }
        // The period is not in its view's tree: only itself.
        result.clear();
        result.add(period);
        return result;
    }
}
