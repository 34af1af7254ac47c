// Stand-in for the host platform: business-model helpers: the default business domain of a model, cube numbers, field lists.
package kd.epm.epbs.business.model.bizmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelServiceHelper {
    /** Dimension types (values) that are not main dimensions of a business model: several dimensions of a model may
     * have such a type (custom dimensions), so callers keep them apart from the one-per-type main dimensions. */
    public static final List<String> excludeDimList = Collections.singletonList(DimTypeEnum.Custom.getValue());

    /** Creates the model's default business domain ("Default", every dimension in its default view), once. */
    public static void saveDefaultDomain(Long modelId) {
        QFilter byModel = new QFilter("model", "=", modelId);
        if (QueryServiceHelper.exists("emr_businessdomain", new QFilter[] {byModel})) {
            return;
        }
        EpbsModelCache mc = EpbsModelCacheHelper.getCacheClearThreadOnlyForBuildModel(modelId);
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("emr_businessdomain");
        domain.set("number", "Default");
        domain.set("name", "Default");
        domain.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[] {domain});
        List<DynamicObject> refs = new ArrayList<>();
        int seq = 1;
        for (DimensionBean d : mc.getDimensionCollection()) {
            if (d.getDimType() != null && d.getDimType().getDimTypeEnum() == DimTypeEnum.Route) {
                continue;
            }
            DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("emr_dimmodelref");
            ref.set("model", modelId);
            ref.set("businessdomain", domain.getPkValue());
            ref.set("dimension", d.getId());
            ref.set("dseq", seq++);
            ViewBean view = mc.getDefaultView(d.getId());
            if (view != null) {
                DynamicObjectCollection views = ref.getDynamicObjectCollection("dimviews");
                DynamicObject v = views.addNew();
                v.set("view", view.getId());
            }
            refs.add(ref);
        }
        SaveServiceHelper.save(refs.toArray(new DynamicObject[0]));
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }

    public static String getBizModelCube(Long modelId, Long bizModelId) {
        BizModelBean b = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        return b == null ? null : b.getCube();
    }

    /** The numbers of the model's fields of that kind (dimensions or measures). */
    public static Set<String> getColsByDimType(Long modelId, Long bizModelId, MDDimTypeEnum type) {
        Set<String> cols = new LinkedHashSet<>();
        for (IBizModelDim d : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDimCollection()) {
            if (d.getMdDimType() == type) {
                cols.add(d.getNumber());
            }
        }
        return cols;
    }

    /** The cube number for a business model: "EMR_" + its number + "_" + its id. */
    public static String getNewBizModelCubeNumber(String number, long id) {
        return "EMR_" + number + "_" + id;
    }

    public static String getNewBizModelCubeNumber(DynamicObject bizModel) {
        return getNewBizModelCubeNumber(bizModel.getString("number"), bizModel.getLong("id"));
    }
}
