/*
 * Unaudit operation that rolls adjustment data back out of the main data. It checks audit
 * permission and data locks, but not uniqueness. It loads per-bill schemes, fields and adjustment
 * rows the same way the audit operation does, and calls getAdjDataListToDb with false. Only the
 * second list from that call is used. For multi-model business models the list goes to operateData
 * with the multi-model flag. Otherwise the matching main rows are looked up by their unique fields
 * and deleted by pkid.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.operation.validators.BillOperationPermValidator;
import kd.epm.emr.business.dataadjust.operation.validators.DataLockValidator;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.DataAdjustTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 数据调整反审核操作插件
 */
public class DataAdjustBillUnAuditOp extends DataAdjustBillBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizmodel.businessdomainid");
        fieldKeys.add("name");
        fieldKeys.add("scheme");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 单据审核
        e.addValidator(new BillOperationPermValidator("4W/AQRJAL0WD",
            ResManager.loadKDString("单据审核", "DataAdjustBillAuditOp_2", "epm-emr-business", new Object[0])));
        // 数据锁定
        e.addValidator(new DataLockValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        rollBackAdjustData(dataEntities);
    }

    /**
     * 单据反审核后将单据内的调整数据从主表回退
     */
    private void rollBackAdjustData(DynamicObject[] dataEntities) {
        // The base class's single-model check lets the first bill's ids stand for the whole batch.
        long modelId = dataEntities[0].getLong("model.id");
        long bizModelId = dataEntities[0].getLong("bizmodel.id");

        // 单据id对象
        Map<Long, DynamicObject> billObjectMap =
            Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        // One scheme per bill, looked up by the bill's scheme id. Collectors.toMap throws
        // IllegalStateException if two bills share an id.
        Map<Long, DataInputAdjustScheme> billIdScheme = Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getLong("id"),
                e -> DataAdjustSchemeHelper.getScheme(modelId, bizModelId, e.getLong("scheme.id"))));

        boolean multiModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel();
        // 字段信息
        List<FieldInfo> fieldInfos = DataAdjustHelper.getFields(modelId, bizModelId);

        // 单据id与调整数据的映射
        Map<Long, List<Map<String, Object>>> billAdjustDataMap =
            DataAdjustBillHelper.getBillAdjustDataMap(modelId, bizModelId, billObjectMap.keySet(), false);

        for (Map.Entry<Long, List<Map<String, Object>>> entry : billAdjustDataMap.entrySet()) {
            // Passing false selects the rollback direction. The first list in the pair is not used
            // here.
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> adjDataListPair =
                DataAdjustHelper.getAdjDataListToDb(false, fieldInfos, billIdScheme.get(entry.getKey()), entry.getValue(), multiModel);
            // A trace entry is built only when the bill has rows to roll back.
            if (CollectionUtils.isNotEmpty(adjDataListPair.p2)) {
                DataAdjustTraceDesc dataAdjustTraceDesc = Optional.ofNullable(billObjectMap.get(entry.getKey()))
                    .map(e -> new DataAdjustTraceDesc(e.getString("billno"), e.getString("name"))).orElseGet(null);
                TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.T8,
                    ResManager.loadKDString("反审核", "DataAdjustBillUnAuditOp_1", "epm-emr-business", new Object[0]), dataAdjustTraceDesc);
                // In the multi-model case the rows go in the first data slot with the flag set to
                // true. Otherwise only the delete slot is filled.
                if (multiModel) {
                    DataAdjustHelper.operateData(modelId, bizModelId, adjDataListPair.p2, null, null, traceInfoParam, true);
                } else {
                    // 删除数据
                    List<Map<String, Object>> delDataList = queryNeedDelData(modelId, bizModelId, adjDataListPair.p2);
                    DataAdjustHelper.operateData(modelId, bizModelId, null, null, delDataList, traceInfoParam);
                }

            }
        }
    }


    /**
     * Turns adjustment rows into delete entries that hold only the pkid of the matching main-table
     * row. Each row's key is built from the unique fields; rows with no stored match are dropped.
     * Example: of three rows, if only two keys are found, the result is two maps of the form
     * {pkid: id}.
     */
    private List<Map<String, Object>> queryNeedDelData(long modelId, long bizModelId,
                                                       List<Map<String, Object>> billAdjustDataList) {

        // The field list is reloaded here and filtered to unique fields, separately from the full
        // list used in rollBackAdjustData.
        List<FieldInfo> uniqueFieldList = DataAdjustHelper.getFields(modelId, bizModelId).stream()
            .filter(FieldInfo::isUnique).collect(Collectors.toList());

        Map<String, Long> uniqueDbDataKeys =
            DataAdjustHelper.getUniqueDbDataKeys(modelId, bizModelId, uniqueFieldList, billAdjustDataList);

        return billAdjustDataList.stream()
            .map(e -> uniqueDbDataKeys.get(DataAdjustHelper.getDbDataKey(uniqueFieldList, e)))
            .filter(Objects::nonNull).map(e -> {
                // Each entry is a one-key map, so its capacity is set to 1.
                Map<String, Object> item = new HashMap<>(1);
                item.put("pkid", e);
                return item;
            }).collect(Collectors.toList());
    }
}
