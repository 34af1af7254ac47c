/*
 * Rejects data adjustment bills in status B whose rows would collide with data already stored in
 * the model on the unique-key fields. This applies only to a business model that is not
 * multi-model. It loads the rows of those bills and collects the keys of stored data that match
 * them. It then walks each bill's rows in order, letting a per-bill index decide which rows are
 * checked and how they are numbered in the error.
 */
package kd.epm.emr.business.dataadjust.operation.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.model.DataAdjIndex;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;

/**
 * 唯一键校验
 */
public class UniqueKeyValidator extends AbstractValidator {

    @Override
    public void validate() {

        long modelId = dataEntities[0].getDataEntity().getLong("model.id");
        long bizModelId = dataEntities[0].getDataEntity().getLong("bizmodel.id");
        boolean isMultiModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel();
        // Multi-model business models skip this check, so isMultiModel is always false further
        // down.
        if(isMultiModel){
            return;
        }

        // 需要校验的单据集合
        Map<Long, ExtendedDataEntity> billObjectMap = Arrays.stream(dataEntities)
                .filter(e -> "B".equals(e.getDataEntity().getString("billstatus")))
                .collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"), e -> e));

        // 每个单据的调整方案
        Map<Long, DataInputAdjustScheme> billIdScheme = Arrays.stream(dataEntities)
                .collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"), e -> DataAdjustSchemeHelper.getScheme(modelId, bizModelId, e.getDataEntity().getLong("scheme.id"))));

        // 每个单据对应的调整数据，key=单据id
        Map<Long, List<Map<String, Object>>> billAdjustDataMap = DataAdjustBillHelper.getBillAdjustDataMap(modelId, bizModelId, billObjectMap.keySet(), false);
        billAdjustDataMap.forEach((billId, adjustData) -> {});

        // Only fields flagged unique form the key.
        List<FieldInfo> uniqueFields = DataAdjustHelper.getFields(modelId, bizModelId).stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        for (Map.Entry<Long, List<Map<String, Object>>> kv : billAdjustDataMap.entrySet()) {
            Long billId = kv.getKey();
            DataInputAdjustScheme scheme = billIdScheme.get(billId);
            // A fresh index per bill, built from the scheme's adjustment type, numbers rows within
            // that bill.
            DataAdjIndex index = new DataAdjIndex(scheme.getAdjType());
            // 不能与模型中的数据重复
            Set<String> uniqueKeys = DataAdjustHelper.getUniqueDbDataKeys(modelId, bizModelId, uniqueFields, kv.getValue()).keySet();
            for (Map<String, Object> data : kv.getValue()) {
                // Rows the index does not check are still added to it so later rows keep their
                // position numbers.
                if(!index.isNeedCheck(data)){
                    index.addIndex(data);
                    continue;
                }
                // The key is built from the same unique fields used to fetch the stored keys, so
                // an equal key means a collision.
                String dataKey = DataAdjustHelper.getPluginDataKey(isMultiModel, data, uniqueFields);
                if (uniqueKeys.contains(dataKey)) {
                    addErrorMessage(billObjectMap.get(billId), ResManager.loadKDString("%1$s第%2$s行的数据与后台模型数据的唯一键冲突，唯一键为“%3$s”，请检查数据。", "UniqueKeyValidator_1", "epm-emr-business", index.getCheckInfoPerfix(data), index.getIndex(data), dataKey));
                }
                // Checked rows are added too, whether or not they collided.
                index.addIndex(data);
            }
        }

    }



}
