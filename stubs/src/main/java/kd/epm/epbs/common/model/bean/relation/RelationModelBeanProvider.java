// Stand-in for the host platform: look-ups of relation (and multi) business models and their fields through the model cache.
package kd.epm.epbs.common.model.bean.relation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class RelationModelBeanProvider {
    public static BizModelBean getRelationModelBeanById(Long modelId, Long bizModelId) {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    public static BizModelBean getRelationModelBeanByNum(Long modelId, String bizModelNum) {
        return EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
    }

    public static BizModelFieldBean getRelationFieldBean(BizModelBean bizModel, String fieldNum) {
        return bizModel == null ? null : (BizModelFieldBean) bizModel.getBizModelDim(fieldNum);
    }

    public static BizModelFieldBean getRelationFieldBean(Long modelId, String bizModelNum, String fieldNum) {
        return getRelationFieldBean(getRelationModelBeanByNum(modelId, bizModelNum), fieldNum);
    }

    public static BizModelFieldBean getRelationFieldBean(Long modelId, Long bizModelId, String fieldNum) {
        return getRelationFieldBean(getRelationModelBeanById(modelId, bizModelId), fieldNum);
    }

    /** Field number -> field. */
    public static Map<String, BizModelFieldBean> getFieldBeanMap(Long modelId, String bizModelNum) {
        Map<String, BizModelFieldBean> map = new LinkedHashMap<>();
        BizModelBean b = getRelationModelBeanByNum(modelId, bizModelNum);
        if (b != null) {
            for (IBizModelDim d : b.getBizModelDimCollection()) {
                map.put(d.getNumber(), (BizModelFieldBean) d);
            }
        }
        return map;
    }

    /** The numbers of the must-input fields (metrics included or not). */
    public static Set<String> getMustInputFields(BizModelBean bizModel, boolean withMetric) {
        Set<String> set = new LinkedHashSet<>();
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            if (Boolean.TRUE.equals(d.getMustInput()) && (withMetric || !d.isMetric())) {
                set.add(d.getNumber());
            }
        }
        return set;
    }

    /** The numbers of the fields that make a row unique (the model's uniquecheck field ids). */
    public static List<String> getUniqueCheckNums(BizModelBean bizModel) {
        List<String> list = new ArrayList<>();
        for (String id : bizModel.getUniquecheck().split(",")) {
            IBizModelDim d = id.trim().isEmpty() ? null : bizModel.getBizModelDim(Long.valueOf(id.trim()));
            if (d != null) {
                list.add(d.getNumber());
            }
        }
        return list;
    }

    public static List<Long> getViewIdsByFieldBean(BizModelFieldBean field) {
        return field.getViewIds();
    }

    public static String getDimNum(BizModelFieldBean field) {
        DimensionBean d = field.getDimensionBean();
        return d == null ? null : d.getNumber();
    }
}
