// Stand-in for the host platform: the model and dimension a member job works on.
package kd.epm.epbs.business.model.view.context;

import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class MemberContext {
    private final EpbsModelCache modelCache;
    private final long dimensionId;

    public MemberContext(EpbsModelCache modelCache, long dimensionId) {
        this.modelCache = modelCache;
        this.dimensionId = dimensionId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public ModelBean getModel() {
        return modelCache.getModel();
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public DimensionBean getDimension() {
        return modelCache.getDimensionById(dimensionId);
    }

    public DimTypeEnum getDimType() {
        DimensionBean d = getDimension();
        return d == null || d.getDimType() == null ? null : d.getDimType().getDimTypeEnum();
    }
}
