/*
 * End node of a flow: a singleton service whose execute does no work and returns a new result
 * object, so reaching it leaves the flow's outcome to the steps before it.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EndTaskNodeExecuteService implements TaskNodeExecuteService{

        private static final TaskNodeExecuteService INSTANCE = new EndTaskNodeExecuteService();

        private EndTaskNodeExecuteService(){
        }

        public static TaskNodeExecuteService getInstance(){
            return INSTANCE;
        }

        @Override
        public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
            return new EpbsOperationResult<>();
        }



}
