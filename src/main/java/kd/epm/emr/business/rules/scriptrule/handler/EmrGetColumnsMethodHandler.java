/*
 * Runs a check before a get-columns call. It looks up the business model whose number is the first
 * argument, as text, in the cached model for the context's model id, and returns what
 * RuleUtil.checkBizModelStatus reports for that model.
 */
package kd.epm.emr.business.rules.scriptrule.handler;

import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EmrGetColumnsMethodHandler {

    private static final EmrGetColumnsMethodHandler INSTANCE = new EmrGetColumnsMethodHandler();

    private EmrGetColumnsMethodHandler() {
    }

    public static EmrGetColumnsMethodHandler getInstance() {
        return INSTANCE;
    }


    public boolean beforeExecute(ComputingContext ctx, Object[] args) {
        Long modelId = ctx.getModelId();
        return RuleUtil.checkBizModelStatus(EpbsModelCacheHelper.get(modelId).getBizModelByNum(String.valueOf(args[0])));
    }
}
