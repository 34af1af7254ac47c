/*
 * Start node of a flow: a singleton service whose execute does no work and returns a new result
 * object, so the flow loop moves on to the next step with nothing computed here.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class BeginTaskNodeExecuteService implements TaskNodeExecuteService{

        private static final TaskNodeExecuteService INSTANCE = new BeginTaskNodeExecuteService();

        private BeginTaskNodeExecuteService(){
        }

        public static TaskNodeExecuteService getInstance(){
            return INSTANCE;
        }

        @Override
        public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
            return new EpbsOperationResult<>();
        }


}
