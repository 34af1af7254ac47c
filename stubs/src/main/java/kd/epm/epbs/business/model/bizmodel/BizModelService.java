// Stand-in for the host platform: enables and disables business models (emr_bizmodel.enable), with the steps subclasses add.
package kd.epm.epbs.business.model.bizmodel;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelService {
    private final long modelId;

    public BizModelService(long modelId) {
        this.modelId = modelId;
    }

    public long getModelId() {
        return modelId;
    }

    /** Enables (or disables) each model; a model that fails comes back with its message. */
    public Map<Long, String> batchEnable(boolean enable, Long[] ids) {
        Map<Long, String> result = new LinkedHashMap<>();
        for (Long id : ids) {
            try {
                DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "emr_bizmodel");
                if (row == null) {
                    result.put(id, "business model " + id + " not found");
                    continue;
                }
                if (enable) {
                    executeBizModelEnable(new BizModelContext(modelId, id));
                    BizModelBean bean = EpbsModelCacheHelper.get(modelId).getBizModelById(id);
                    for (IBizModelDim dim : bean.getBizModelDimCollection()) {
                        if (dim.getDimensionId() != 0L && !hasNoneMember(dim)) {
                            createNoneMember(dim);
                        }
                    }
                }
                row.set("enable", enable);
                SaveServiceHelper.save(new DynamicObject[] {row});
                result.put(id, null);
            } catch (RuntimeException e) {
                result.put(id, e.getMessage() == null ? e.toString() : e.getMessage());
            } finally {
                EpbsModelCacheHelper.invalidateModelKeyById(modelId);
            }
        }
        return result;
    }

    /** Work done before a model is marked enabled; subclasses add theirs. */
    protected void executeBizModelEnable(BizModelContext context) {
    }

    /** Whether each view of the field already holds the dimension's none member (enabling again makes no second one). */
    private static boolean hasNoneMember(IBizModelDim dim) {
        DimensionBean d = dim.getDimensionBean();
        if (d == null || dim.getViewIds().isEmpty()) {
            return false;
        }
        Set<Long> views = new HashSet<>();
        for (DynamicObject m : QueryServiceHelper.query(d.getMemberTreemodel(), "view", new QFilter("dimension", "=", d.getId())
                .and("number", "=", d.getNoneMemberNumber()).and("view", "in", dim.getViewIds()).toArray())) {
            views.add(m.getLong("view"));
        }
        return views.containsAll(dim.getViewIds());
    }

    /** Makes the "none" member of a dimension field; subclasses add per-view ones. */
    protected void createNoneMember(IBizModelDim bizModelDim) {
    }
}
