/*
 * Sends validated records back. It adds only the Mc flow-status validator after the shared flow
 * checks. dispose collects and counts the ids, then inside executeWithTX runs
 * doSysToCubeSameProcess with a context built from the task context and the flag set to false.
 */
package kd.epm.emr.business.adjust.task.operation.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.helper.AdjustRecomputeServiceHelper;
import kd.epm.emr.business.adjust.model.context.AdjustCheckContext;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckMcFlowStatusValidator;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;

public class BackOperationTask extends AbstractFlowOperationTask {

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckMcFlowStatusValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        List<Long> pks = new ArrayList<>(adjustDataBeans.size());
        for (long pkId : adjustDataBeans.keySet()) {
            pks.add(pkId);
            addSuccessCount();
        }
        //推送+重算
        PlatUtil.executeWithTX(tx -> {
            AdjustCheckContext ctx = new AdjustCheckContext(_ctx().getModelId(), _ctx().getSceneId(),
                    _ctx().getFyId(), _ctx().getPeriodId(), _ctx().getBizModelId(), _ctx().getEntityDimId());
            // The call matches the audit operation except for this false flag.
            AdjustRecomputeServiceHelper.doSysToCubeSameProcess(ctx, pks, false);
        });
    }
}
