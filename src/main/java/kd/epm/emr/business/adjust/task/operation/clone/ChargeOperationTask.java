/*
 * Sets up a batch-load operation that forces both adjustment heads and entries to be loaded as
 * DataSetRow rows and adds a flow-status check after the inherited validators. Its dispose step
 * does no further processing of the loaded beans.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import java.util.Map;

import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustFlowStatusValidator;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

public class ChargeOperationTask extends AbstractBatchLoadOperationTask {

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        // The base preparation runs first, so these two load-type settings override whatever it
        // set.
        super.onPrepareQueryParam(queryParam);
        //强制全部按DataSetRow加载
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        // Calling super first keeps the inherited validators, and the flow-status check runs after
        // them.
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

    }
}
