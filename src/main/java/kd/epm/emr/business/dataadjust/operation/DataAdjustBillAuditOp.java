/*
 * Audit operation for data-adjustment bills. It checks audit permission, data locks and
 * uniqueness, and after the transaction writes each bill's adjustment rows into the main data. The
 * base class's steps run first. Then saveAdjustData loads one scheme per bill, the model's field
 * list and the bills' adjustment rows. For each bill, getAdjDataListToDb splits the rows into two
 * lists, and each non-empty list goes to operateData with an audit trace entry. The elapsed time
 * for the whole batch is reported as a business metric.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import kd.epm.emr.business.dataadjust.operation.validators.UniqueKeyValidator;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.DataAdjustTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 数据调整审核操作插件
 */
public class DataAdjustBillAuditOp extends DataAdjustBillBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // name and scheme are read in saveAdjustData, as name and scheme.id. The model and
        // business-model ids are added by the base class.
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
        // 唯一性校验
        e.addValidator(new UniqueKeyValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base class writes the operation record before any adjustment data is saved.
        super.endOperationTransaction(e);
        saveAdjustData(e.getDataEntities());
    }

    /**
     * 审核单据后将单据内的调整数据保存到主表
     */
    private void saveAdjustData(DynamicObject[] dataEntities) {
        // An empty batch records no metric either, because the method returns before the timer
        // starts.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        long start = System.currentTimeMillis();

        // The base class cancels batches that span more than one model or business model, so the
        // first bill's ids hold for every bill.
        long modelId = dataEntities[0].getLong("model.id");
        long bizModelId = dataEntities[0].getLong("bizmodel.id");

        // 单据id对象
        Map<Long, DynamicObject> billObjectMap =
            Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

        // Looks up one scheme per bill by the bill's scheme id. Collectors.toMap throws
        // IllegalStateException if two bills share an id.
        Map<Long, DataInputAdjustScheme> billIdScheme = Arrays.stream(dataEntities).collect(Collectors.toMap(e -> e.getLong("id"),
                e -> DataAdjustSchemeHelper.getScheme(modelId, bizModelId, e.getLong("scheme.id"))));

        List<FieldInfo> fieldInfos = DataAdjustHelper.getFields(modelId, bizModelId);
        // The multi-model flag feeds both the row split and the second operateData call.
        boolean multiModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel();

        // 单据id与调整数据的映射
        Map<Long, List<Map<String, Object>>> billAdjustDataMap =
            DataAdjustBillHelper.getBillAdjustDataMap(modelId, bizModelId, billObjectMap.keySet(),false);

        // Only bills that appear in the returned map are written; the loop skips any bill id
        // without an entry.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : billAdjustDataMap.entrySet()) {
            // Passing true selects the audit direction; the unaudit operation makes the same call
            // with false.
            Pair<List<Map<String, Object>>, List<Map<String, Object>>> adjDataListPair =
                DataAdjustHelper.getAdjDataListToDb(true, fieldInfos, billIdScheme.get(entry.getKey()), entry.getValue(), multiModel);

            DataAdjustTraceDesc dataAdjustTraceDesc = Optional.ofNullable(billObjectMap.get(entry.getKey()))
                .map(e -> new DataAdjustTraceDesc(e.getString("billno"), e.getString("name"))).orElseGet(null);
            TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.T8,
                ResManager.loadKDString("审核", "DataAdjustBillAuditOp_3", "epm-emr-business", new Object[0]), dataAdjustTraceDesc);

            // The two lists are written in separate operateData calls. Only the second call
            // receives the multi-model flag.
            if (CollectionUtils.isNotEmpty(adjDataListPair.p1)) {
                DataAdjustHelper.operateData(modelId, bizModelId, adjDataListPair.p1, null, null, traceInfoParam);
            }

            if (CollectionUtils.isNotEmpty(adjDataListPair.p2)) {
                DataAdjustHelper.operateData(modelId, bizModelId, adjDataListPair.p2, null, null, traceInfoParam , multiModel);
            }
        }
        // Records one metric for the whole batch, labelled with every bill id, including ids that
        // had no adjustment rows.
        EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_ADJUST_SUBMIT,
            MetricsLabelBuilder.create().modelId(modelId).bizModelId(bizModelId).addLabel("billIds", billObjectMap.keySet()),
            System.currentTimeMillis() - start);
    }
}
