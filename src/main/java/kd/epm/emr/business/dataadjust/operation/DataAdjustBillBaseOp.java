/*
 * Shared base for data-adjustment bill operations. It loads the model and business-model ids and
 * cancels any batch whose bills span more than one model or business model. After the transaction
 * it writes one operation record for all bills under the current operation key. Subclasses call
 * super before their own steps, so they can rely on the first bill's ids being valid for the whole
 * batch.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillOpRecordHelper;

/**
 * 数据调整单据操作插件
 */
public class DataAdjustBillBaseOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("model.id");
        fieldKeys.add("bizmodel.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 校验单据是否是同一个模型
        checkSaveModelAndBizModel(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The empty-batch guard is needed because saveOpRecord reads dataEntities[0].
        if (e.getDataEntities() != null && e.getDataEntities().length != 0) {
            saveOpRecord(e);
        }
    }


    private void checkSaveModelAndBizModel(BeforeOperationArgs e) {
        // Counts distinct model ids first; business-model ids are counted only when exactly one
        // model is present. Example: bills in models 10, 10 and 11 give a count of 2 and are
        // cancelled. An empty array gives 0 and is also cancelled.
        long count = Arrays.stream(e.getDataEntities()).map(d -> d.getLong("model.id")).distinct().count();
        if (count == 1) {
            count = Arrays.stream(e.getDataEntities()).map(d -> d.getLong("bizmodel.id")).distinct().count();
        }
        if (count != 1) {
            e.setCancelMessage(ResManager.loadKDString("请选择同一数据模型下的数据进行操作", "DataAdjustBillAuditOp_1",
                "epm-emr-business", new Object[0]));
            e.setCancel(true);
        }
    }

    private void saveOpRecord(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long modelId = dataEntities[0].getLong("model.id");
        long bizModelId = dataEntities[0].getLong("bizmodel.id");
        // Collects primary keys through getPkValue as plain objects; the subclasses read
        // getLong("id") instead.
        List<Object> billIds =
            Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DataAdjustBillOpRecordHelper.saveOpRecord(modelId, bizModelId, billIds, e.getOperationKey());
    }


}
