/*
 * Turns a request parameter into an execution context and hands the rule task run to the helper,
 * returning the helper's result unchanged.
 */
package kd.epm.emr.business.rules.ruletask.service;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Micro-service "RuleExecuteMsService" of the application: the server side of
 * EmrRuleExecuteServiceHelper#executeRuleTask. Runs one rule task for one parameter combination,
 * writing its run log under the log id the caller drew (so a caller that stopped waiting can poll it).
 */
public class RuleExecuteMsService {

    public EpbsOperationResult<String> executeRuleTask(RuleTaskExecuteRequestParam param, BizRuleExecParam bizRuleExecParam) {
        // A new context for each call, so requests share no state; it carries the business
        // execution parameter and the caller's log id.
        RuleTaskExecuteContext context = new RuleTaskExecuteContext();
        context.setBizRuleExecParam(bizRuleExecParam);
        context.setRuleTaskLogId(param.getRuleTaskLogId());
        // The task id comes from the same request that supplied the log id.
        return RuleTaskHelper.executeRuleTask(param.getRuleTaskId(), context);
    }
}
