/*
 * Contract for running a whole rule task flow from a given step and reporting one string-typed
 * operation result for the run.
 */
package kd.epm.emr.business.rules.ruletask.service.flow;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlow;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface TaskFlowExecuteService {
    EpbsOperationResult<String> execute(RuleTaskFlow ruleTaskFlow);
}
