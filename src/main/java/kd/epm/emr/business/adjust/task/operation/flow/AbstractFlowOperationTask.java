/*
 * Shared setup for the flow operations that extend it. It loads heads and entries as dataset rows
 * and, after the parent's validators, adds the flow-status validator and then the permission
 * validator. Subclasses call super first, so these validators are added before their own.
 */
package kd.epm.emr.business.adjust.task.operation.flow;

import java.util.Map;

import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustFlowStatusValidator;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

public abstract class AbstractFlowOperationTask extends AbstractBatchLoadOperationTask {

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
        // Calling super first keeps the parent's query settings before the two load types are set.
        super.onPrepareQueryParam(queryParam);
        queryParam.setAdjustLoadType(AdjustLoadTypeEnum.DataSetRow);
        queryParam.setEntryLoadType(AdjustLoadTypeEnum.DataSetRow);
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustFlowStatusValidator());
        e.addValidator(new AdjustCheckPermValidator());
    }
}
