/*
 * Once the delete transaction ends, clears the cached route bean for each deleted record's model
 * and business model ids. onPreparePropertys loads the two references that the loop reads through
 * their ids.
 */
package kd.epm.emr.business.dataadjust.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.epbs.common.util.ArrayUtils;

/**
 * 数据调整路由删除操作插件，删除后清理路由缓存
 */
public class DataAdjRouteDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("model");
        e.getFieldKeys().add("bizmodel");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // An empty batch has nothing to clear.
        if (ArrayUtils.isEmpty(e.getDataEntities())) {
            return;
        }

        // Clears once per record with no de-duplication, so records that share a model pair
        // trigger repeated clears of the same key.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            long modelId = dataEntity.getLong("model.id");
            long bizModelId = dataEntity.getLong("bizmodel.id");
            DataAdjustCustomFormHelper.clearRouteBeanCache(modelId, bizModelId);
        }
    }
}
