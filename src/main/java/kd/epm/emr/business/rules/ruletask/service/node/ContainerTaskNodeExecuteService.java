/*
 * Runs a container node's inner nodes in parallel on the rule execution thread pool, each through
 * the node service its type selects, and waits for all before building one result. A single result
 * object is shared by all inner tasks: a failing inner node marks it failed, appends its message
 * on a new line and overwrites its data, so the data left comes from whichever failure wrote last.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class ContainerTaskNodeExecuteService implements TaskNodeExecuteService {

	
	
	private static final TaskNodeExecuteService INSTANCE = new ContainerTaskNodeExecuteService();

	private ContainerTaskNodeExecuteService() {

	}

	public static TaskNodeExecuteService getInstance() {
		return INSTANCE;
	}

	@Override
	public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode,
                                               RuleTaskExecuteContext ruleTaskExecuteContext) {
		EpbsOperationResult<String> operationResult = new EpbsOperationResult<>();
		// 多线程执行
		List<Runnable> runnableList = new ArrayList<>();
		List<RuleTaskFlowNode> containerNodes = ruleTaskFlowNode.getContainerNodes();
		if (CollectionUtils.isNotEmpty(containerNodes)) {
			containerNodes.forEach(innerNode -> {
				// Each inner node becomes one task; nothing runs until the whole list is handed to
				// the pool below.
				runnableList.add(() -> {
					// containerNodes类型为RuleTaskFlowNode，执行节点
					TaskNodeExecuteService taskNodeExecuteService = TaskNodeExecuteServiceFactory.create(innerNode.getRuleTaskNode().getNodeType());
					EpbsOperationResult<String> innerNodeOperationResult = taskNodeExecuteService.doExecute(innerNode, ruleTaskExecuteContext);
					if (!innerNodeOperationResult.isSuccess()) {
						operationResult.setSuccess(false);
						if (operationResult.getMsg() == null) {
							operationResult.setMsg(innerNodeOperationResult.getMsg());
						} else {
							// Messages are joined with the platform line separator, so two
							// failures give msgA, a line break, then msgB, in the order the tasks
							// reach this line.
							operationResult.setMsg(operationResult.getMsg() + System.lineSeparator() + innerNodeOperationResult.getMsg());
						}
						operationResult.setData(innerNodeOperationResult.getData());
					}
				});

			});

		}
		// batchExecute4Await blocks until the submitted tasks finish, so the shared result is read
		// only after every inner node has reported; a container with no inner nodes submits an
		// empty list.
		ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_RULE_EXECUTE_POOLS).batchExecute4Await(runnableList);

		if (!operationResult.isSuccess()) {
			// On any inner failure the joined message goes to initErrorOperationResult together
			// with the container node instead of returning the shared object.
			return initErrorOperationResult(ruleTaskFlowNode, operationResult.getMsg());
		}
		return operationResult;
	}

}
