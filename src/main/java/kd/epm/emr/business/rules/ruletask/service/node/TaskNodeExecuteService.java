/*
 * Contract for executing one flow node, with a default doExecute that wraps each concrete execute
 * call in shared bookkeeping. doExecute marks the node RUNNING in the context and honours stop
 * requests before any work. Afterwards it records SUCCESS or FAIL and turns failures and
 * exceptions into a message prefixed with the node name.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeStatusEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface TaskNodeExecuteService {
    Log LOG = LogFactory.getLog(TaskNodeExecuteService.class);

    EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext);

    default EpbsOperationResult<String> doExecute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
        // The RUNNING mark is written before the stop checks, so a stopped node keeps RUNNING as
        // its recorded status.
        ruleTaskExecuteContext.put(ruleTaskFlowNode.getRuleTaskNode().getId(), RuleTaskNodeStatusEnum.RUNNING);

        // The stop flag keyed by the log id is removed once seen, so it stops only one node. The
        // flag keyed by the exec task id, checked next, is left set, so each later doExecute call
        // for that task also stops.
        if (RuleTaskHelper.isStop(ruleTaskExecuteContext.getRuleTaskLogId())) {
            RuleTaskHelper.removeStop(ruleTaskExecuteContext.getRuleTaskLogId());
            return stopStatusResult();
        }

        if (RuleTaskHelper.isStop(ruleTaskExecuteContext.getExecTaskId())) {
            return stopStatusResult();
        }

        // Any exception thrown by execute is logged with the task id and reported as a node
        // failure instead of propagating.
        try {
            EpbsOperationResult<String> operationResult = execute(ruleTaskFlowNode, ruleTaskExecuteContext);
            ruleTaskExecuteContext.put(ruleTaskFlowNode.getRuleTaskNode().getId(), operationResult.isSuccess() ? RuleTaskNodeStatusEnum.SUCCESS : RuleTaskNodeStatusEnum.FAIL);
            if (operationResult.isSuccess()) {
                return operationResult;
            }

            return initErrorOperationResult(ruleTaskFlowNode, operationResult.getMsg());
        } catch (Exception e) {
            LOG.error("任务" + ruleTaskFlowNode.getTaskId() + "执行失败", e);
            ruleTaskExecuteContext.put(ruleTaskFlowNode.getRuleTaskNode().getId(), RuleTaskNodeStatusEnum.FAIL);
            return initErrorOperationResult(ruleTaskFlowNode, e.getMessage());
        }
    }

    default EpbsOperationResult<String> stopStatusResult() {
        // The third argument carries the STOP running status, which sets a stop result apart from
        // the failures built by initErrorOperationResult.
        return new EpbsOperationResult<>(false, ResManager.loadKDString("任务被终止","TaskNodeExecuteService_1","epm-emr-business",new Object[0]), RuleTaskRunningStatusEnum.STOP.getStatus());
    }

    default EpbsOperationResult<String> initErrorOperationResult(RuleTaskFlowNode ruleTaskFlowNode, String message) {
        return new EpbsOperationResult<>(false, ResManager.loadKDString("“%1$s”节点执行失败：%2$s","TaskNodeExecuteService_2","epm-emr-business",new Object[]{ruleTaskFlowNode.getRuleTaskNode().getName(), message}));
    }
}
