/*
 * Checks that the marked rows of each data adjustment bill hold values inside the data range of
 * the bill's adjustment scheme. The model, business model and field list come from the first bill.
 * Ranges are loaded once per distinct scheme and rows are loaded for all bills in one call.
 * Unmarked rows are then dropped, and each cell of a known field is tested against its scheme's
 * range, adding one error per failing cell to its bill.
 */
package kd.epm.emr.business.dataadjust.operation.validators;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 校验数据是否符合范围
 */
public class DataCheckValidator extends AbstractValidator {

    @Override
    public void validate() {

        long modelId = dataEntities[0].getDataEntity().getLong("model.id");
        long bizModelId = dataEntities[0].getDataEntity().getLong("bizmodel.id");

        // Fields are keyed by lower-case number so that row keys match them; on a duplicate number
        // the later field wins.
        Map<String, FieldInfo> fieldMap = DataAdjustHelper.getFields(modelId, bizModelId)
                .stream()
                .collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));

        Map<Long, ExtendedDataEntity> billObjectMap = new HashMap<>(16);
        Map<Long, Long> billSchemeMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billObjectMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
            billSchemeMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity.getDataEntity().getLong("scheme.id"));
        }
        Map<Long, Map<String, DataAdjRangeDetail>> schemeMap = new HashMap<>(16);
        // Each distinct scheme's range is fetched once, even when several bills share it.
        for (Map.Entry<Long, Long> kv : billSchemeMap.entrySet()) {
            if (!schemeMap.containsKey(kv.getValue())) {
                schemeMap.put(kv.getValue(), DataAdjustRangeHelper.getSchemeDataRange(modelId, bizModelId, kv.getValue()));
            }
        }
        Map<Long, List<Map<String, Object>>> billAdjustDataMap = DataAdjustBillHelper.getBillAdjustDataMap(modelId, bizModelId, billSchemeMap.keySet(), false);

        // 待校验的数据,删除未勾选的行
        billAdjustDataMap.forEach((billId, adjustData) -> adjustData.removeIf(data -> StringUtils.isBlank((String) data.get("mark"))));
        // 进行校验
        for (Map.Entry<Long, List<Map<String, Object>>> kv : billAdjustDataMap.entrySet()) {
            // A bill with no scheme entry, or whose scheme has no loaded range, is skipped without
            // errors.
            Optional.ofNullable(billSchemeMap.get(kv.getKey())).map(schemeMap::get).ifPresent(schemeDetailMap -> {
                for (int i = 0; i < kv.getValue().size(); i++) {
                    Map<String, Object> rowData = kv.getValue().get(i);
                    for (Map.Entry<String, Object> cell : rowData.entrySet()) {
                        // Row keys that match no field are not checked.
                        FieldInfo field = fieldMap.get(cell.getKey());
                        if (field != null && !DataAdjustRangeHelper.checkDataRange(schemeDetailMap, field, cell.getValue())) {
                            // The row number is i + 1 counted within the marked rows kept above,
                            // so the first marked row is reported as row 1.
                            addErrorMessage(billObjectMap.get(kv.getKey()), ResManager.loadKDString("第%1$s行“%2$s”的“%3$s”超出了数据范围，请检查数据。", "DataCheckValidator_1", "epm-emr-business", i + 1, field.getName(), cell.getValue()));
                        }
                    }
                }
            });
        }
    }

}
