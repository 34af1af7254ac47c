/*
 * Stateless singleton that implements node execution for condition nodes.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * Condition (judgement) node. The designer gives it no configuration of its own, so it does no work
 * and yields no routing key: the flow goes on along the node's unconditioned relation.
 */
public class ConditionTaskNodeExecuteService implements TaskNodeExecuteService {

    private static final TaskNodeExecuteService INSTANCE = new ConditionTaskNodeExecuteService();

    /**
     * Private, so the shared instance from getInstance is the only one.
     */
    private ConditionTaskNodeExecuteService() {
    }

    public static TaskNodeExecuteService getInstance() {
        return INSTANCE;
    }

    @Override
    public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
        // Returns a new empty result on each call; nothing from the node or the context is read.
        return new EpbsOperationResult<>();
    }
}
