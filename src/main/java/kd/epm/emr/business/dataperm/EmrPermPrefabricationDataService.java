/*
 * Adjusts prefabricated permission rows against a model's dimensions. For dimension-type rows,
 * needAuthSet replaces the dimension type name in the first entry with the number of that model's
 * first dimension of the type, and sets its member tree entity. It reads a per-instance lookup
 * loaded on first use, and it rejects the row when the model has no such dimension.
 */
package kd.epm.emr.business.dataperm;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.authset.PermPrefabricationDataService;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrPermPrefabricationDataService extends PermPrefabricationDataService {
    /**
     * Dimension rows grouped by dimension type, each group in dseq order; loaded once from the
     * model id of the first call and reused for later calls.
     */
    Map<DimTypeEnum, List<DynamicObject>> dims;

    private Map<DimTypeEnum, List<DynamicObject>> getDims(long modelId) {
        if (dims == null) {
            //维度类型与维度映射
            dims = QueryServiceHelper.query("emr_dimension", "id,number,dtypeid_id",
                    new QFilter("model", "=", modelId).toArray(), "dseq")
                    .stream().collect(Collectors.groupingBy(e->DimTypeCacheHelper.get().getDimTypeById(e.getLong("dtypeid_id")).getDimTypeEnum(),
                            Collectors.toList()));
        }
        return dims;
    }

    /**
     * Returns true for non-dimension rows and for rows without entries; DimTypeEnum.valueOf throws
     * IllegalArgumentException when dimnumber is not an enum constant name.
     */
    protected boolean needAuthSet(DynamicObject dy) {
        if (AuthTypeEnum.DIM.getType() == dy.getInt("authtype")) {
            DynamicObjectCollection entryentity = dy.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                String dimnumber = entryentity.get(0).getString("dimnumber");
                DimTypeEnum dimType = DimTypeEnum.valueOf(dimnumber);
                List<DynamicObject> dimList = getDims(dy.getLong("model_id")).getOrDefault(dimType, Collections.emptyList());
                if (CollectionUtils.isEmpty(dimList)) {
                    return false;
                }
                //后面的数据做处理
                DynamicObject dim = dimList.get(0);
                entryentity.get(0).set("dimnumber", dim.getString("number"));
                DimTypeBean dtypeidId = DimTypeCacheHelper.get().getDimTypeById(dim.getLong("dtypeid_id"));
                entryentity.get(0).set("entitynumber", dtypeidId.getMemberTreemodel());
            }
        }
        return true;
    }
}
