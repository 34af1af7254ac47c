/*
 * Chooses a flow executor from the context's operation type when constructed, and hands each
 * submit to it along with the same context. Only commit and back operations are supported. For EC
 * contexts, the flow context's currency pair is set to (0, "DC") before any submit can run.
 */
package kd.epm.emr.business.allinone.flow.executor;

import kd.epm.emr.common.allinone.enums.StageOpTypeEnum;
import kd.epm.emr.common.allinone.model.ResultBox;
import kd.epm.epbs.common.util.Pair;

public class McOpFlowService {

    McFlowExecuteContext mcContext;

    IMcFlowExecutor flowExecutor;

    public McOpFlowService(McFlowExecuteContext mcContext){
        this.mcContext = mcContext;
        this.flowExecutor = getFlowExecutor(this.mcContext.getOpEnum());
        if (this.mcContext.isEC()) {
            this.mcContext.getFlowContext().setPcCurrency(Pair.onePair(0L, "DC"));
        }
    }

    private IMcFlowExecutor getFlowExecutor(StageOpTypeEnum opEnum) {
        switch (opEnum) {
            case COMMIT:
                return new CommitFlowExecutor();
            case BACK:
                return new BackFlowExecutor();
            default:
                // Any operation type other than COMMIT or BACK fails construction, so no service
                // exists without an executor.
                throw new RuntimeException("no flow executor found!");
        }
    }

    public ResultBox doSubmit(){
        return this.flowExecutor.doSubmit(mcContext);
    }

}
