/*
 * Audits the validated records. The flow checks from the base class are followed by the not-null,
 * balance, dimension-member and Mc flow-status validators. dispose collects the ids, counts each
 * as a success, and inside executeWithTX builds a check context from the task context's model,
 * scenario, year, period, business model and entity dimension ids. It then runs
 * doSysToCubeSameProcess on those ids.
 */
package kd.epm.emr.business.adjust.task.operation.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.helper.AdjustRecomputeServiceHelper;
import kd.epm.emr.business.adjust.model.context.AdjustCheckContext;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckBalanceValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckDataNotNullValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckDimMemValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckMcFlowStatusValidator;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;

public class AuditOperationTask extends AbstractFlowOperationTask {

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckBalanceValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
        e.addValidator(new AdjustCheckMcFlowStatusValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        // The list is sized to the record count, since it receives exactly one id per key.
        List<Long> pks = new ArrayList<>(adjustDataBeans.size());
        for (long pkId : adjustDataBeans.keySet()) {
            pks.add(pkId);
            addSuccessCount();
        }
        //推送+重算
        PlatUtil.executeWithTX(tx -> {
            AdjustCheckContext ctx = new AdjustCheckContext(_ctx().getModelId(), _ctx().getSceneId(),
                    _ctx().getFyId(), _ctx().getPeriodId(), _ctx().getBizModelId(), _ctx().getEntityDimId());
            // The true flag is what sets audit apart here; the back operation makes the same call
            // with the same kind of context and passes false.
            AdjustRecomputeServiceHelper.doSysToCubeSameProcess(ctx, pks, true);
        });
    }
}
