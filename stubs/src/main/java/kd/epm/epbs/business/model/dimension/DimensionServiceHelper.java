// Stand-in for the host platform: builds and saves dimensions (rows of emr_dimension) of a model.
package kd.epm.epbs.business.model.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.DefaultDimensionEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DimensionServiceHelper {
    /** A new dimension row of the model for a default dimension, typed by the dimension type of that name. */
    public static DynamicObject buildDimension(EpbsModelCache modelCache, DefaultDimensionEnum dim) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("emr_dimension");
        d.set("number", dim.getNumber());
        d.set("name", dim.getName());
        d.set("shortnumber", dim.getNumber());
        d.set("model", modelCache.getModel().getId());
        d.set("dseq", modelCache.getDimensionCollection().size() + dim.ordinal() + 1);
        for (DimTypeBean t : DimTypeCacheHelper.get().getDimTypeMap().values()) {
            if (t.getDimTypeEnum() != null && t.getDimTypeEnum().name().equals(dim.name())) {
                d.set("dtypeid", t.getId());
            }
        }
        return d;
    }

    public static void saveData(List<DynamicObject> dimensions) {
        SaveServiceHelper.save(dimensions.toArray(new DynamicObject[0]));
        for (DynamicObject d : dimensions) {
            EpbsModelCacheHelper.invalidateModelKeyById(d.getLong("model"));
        }
    }
}
