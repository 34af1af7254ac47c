/*
 * Runs a node whose rules are configured individually: RuleTaskHelper builds the request list with
 * the single rule type, derives execution parameters from the node and the run context, and runs
 * them, returning the helper's result unchanged. Apart from the rule type it matches the category
 * node service.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import java.util.Collections;
import java.util.List;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class RuleTaskNodeExecuteService implements TaskNodeExecuteService{

    private static final TaskNodeExecuteService INSTANCE = new RuleTaskNodeExecuteService();

    private RuleTaskNodeExecuteService(){
    }

    public static TaskNodeExecuteService getInstance(){
        return INSTANCE;
    }

    @Override
    public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode,
                                               RuleTaskExecuteContext ruleTaskExecuteContext) {
		List<RuleExecuteRequestParam> ruleExecuteRequestParamList = RuleTaskHelper.createRuleExecuteRequestParam(ruleTaskFlowNode,
                RuleExecuteRequestParam.RuleType.SINGLE_RULE);
        // 执行参数
		BizRuleExecParam commonParam = RuleTaskHelper.getBizRuleExecParam(ruleTaskFlowNode,
                ruleTaskExecuteContext);
        // The one parameter set is wrapped in a single-element list, so every request in the list
        // runs under the same parameters.
        return RuleTaskHelper.executeBizRules(ruleExecuteRequestParamList, Collections.singletonList(commonParam));
    }
}
