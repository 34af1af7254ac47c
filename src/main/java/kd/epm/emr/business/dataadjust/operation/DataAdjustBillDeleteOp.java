/*
 * Delete operation for data-adjustment bills. It requires the modify permission. After the
 * transaction it deletes, from the entry form named by the model's route bean, the rows linked to
 * the deleted bills. If no route bean exists for the model pair, no entry rows are deleted.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.business.dataadjust.operation.validators.BillOperationPermValidator;
import kd.epm.emr.common.dataadjust.model.DataAdjustRouteBean;

/**
 * 数据调整单据删除操作插件
 */
public class DataAdjustBillDeleteOp extends DataAdjustBillBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 修改权限
        e.addValidator(new BillOperationPermValidator("0AQ3YJ2LET+U",
            ResManager.loadKDString("修改", "DataAdjustBillDeleteOp_2", "epm-emr-business", new Object[0])));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base class writes the operation record before the entry rows are removed.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }

        deleteBillData(dataEntities);
    }

    private void deleteBillData(DynamicObject[] dataEntities) {
        // The base class's single-model check lets the first bill's ids stand for the whole batch.
        long modelId = dataEntities[0].getLong("model.id");
        long bizModelId = dataEntities[0].getLong("bizmodel.id");

        List<Long> billIds = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toList());
        // 删除单据数据
        DataAdjustRouteBean routeBean = DataAdjustCustomFormHelper.queryRouteBean(modelId, bizModelId);
        if (routeBean != null) {
            // A single delete call covers every bill, using an "in" filter on the dataadjustbill
            // field of the route's entry form.
            DeleteServiceHelper.delete(routeBean.getEntryFormNum(),
                new QFilter[] {new QFilter("dataadjustbill", "in", billIds)});
        }

    }

}
