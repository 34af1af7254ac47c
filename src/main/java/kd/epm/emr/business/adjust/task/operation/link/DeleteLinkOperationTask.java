/*
 * Deletes linked adjustments for a batch of loaded adjustment records. It loads head and entry
 * data as data-set rows and adds the same flow-status and permission validators as the create
 * task. dispose then collects every loaded record id and passes the whole list to the link
 * service's delete in one executeWithTX call, without building anything new.
 */
package kd.epm.emr.business.adjust.task.operation.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.link.LinkAdjustCreateService;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.task.operation.AbstractBatchLoadOperationTask;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustFlowStatusValidator;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;

/**
 * description: delete link adjust task
 *
 */
public class DeleteLinkOperationTask extends AbstractBatchLoadOperationTask {

    @Override
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {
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

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        List<Long> pks = new ArrayList<>(adjustDataBeans.size());
        // Each id is counted as a success while it is collected, before the delete runs, so the
        // count reflects records handed over rather than the delete's outcome.
        for (long pkId : adjustDataBeans.keySet()) {
            pks.add(pkId);
            this.addSuccessCount();
        }
        PlatUtil.executeWithTX(tx -> {
            LinkAdjustCreateService linkAdjustCreateService = new LinkAdjustCreateService(_ctx(), null);
            linkAdjustCreateService.doDeleteLinkAdjust(pks);
        });
    }
}
