/*
 * Runs a rule task flow step by step: it first writes an execution log entry, then walks the
 * linked flow from the given step with hasNext/next, handing each step's node to the node service
 * chosen for its node type, and stops at the first step that fails. After each step it raises a
 * shared finished-node counter in the app cache under a distributed lock and reports a percentage
 * to the job. The finally block writes the last result back to the log entry however the run
 * ended.
 */
package kd.epm.emr.business.rules.ruletask.service.flow;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlow;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskLog;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataServiceImpl;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.service.node.TaskNodeExecuteService;
import kd.epm.emr.business.rules.ruletask.service.node.TaskNodeExecuteServiceFactory;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.JobUtil;

public class TaskFlowExecuteServiceImpl implements TaskFlowExecuteService {

	private static final Log LOG = LogFactory.getLog(TaskFlowExecuteServiceImpl.class);

	/**
	 * Prefix for both the distributed lock key and the app cache key that holds the finished-node
	 * count; the exec task id is appended, so runs sharing an exec task id share one counter.
	 */
	public static final String KEY_PROCESS = "EmrRuleExecuteCount$";

	/**
	 * Shared by every step of the run: it supplies the log id, exec task id, total node count and
	 * the rule parameters.
	 */
	private final RuleTaskExecuteContext ruleTaskExecuteContext;

	public TaskFlowExecuteServiceImpl(RuleTaskExecuteContext ruleTaskExecuteContext) {
		this.ruleTaskExecuteContext = ruleTaskExecuteContext;
	}

	@Override
	public EpbsOperationResult<String> execute(RuleTaskFlow ruleTaskFlow) {
		EpbsOperationResult<String> operationResult = new EpbsOperationResult<>();
		Long ruleTaskLogId = null;
		try {
			// A valid log id already in the context makes the new entry reuse that id; otherwise
			// the data service assigns one.
			ruleTaskLogId = insertRuleTaskLog(ruleTaskFlow, this.ruleTaskExecuteContext.getRuleTaskLogId());
			Objects.requireNonNull(ruleTaskLogId, ResManager.loadKDString("执行日志写入失败",
					"TaskFlowExecuteServiceImpl_1", "epm-emr-business", new Object[0]));
			RuleTaskFlow executeRuleTaskFlow = ruleTaskFlow;
			operationResult = executeTaskFlowByStep(executeRuleTaskFlow);
			// Each step runs only if the previous one succeeded, and the returned result is the
			// last step run, so a failure in step 3 of 5 returns step 3's result and steps 4 and 5
			// never run.
			while (operationResult.isSuccess() && executeRuleTaskFlow.hasNext()) {
				executeRuleTaskFlow = executeRuleTaskFlow.next();
				operationResult = executeTaskFlowByStep(executeRuleTaskFlow);
			}
			return operationResult;
		} catch (Exception e) {
			LOG.error("执行异常", e);
			// Overwrites whatever result the last finished step left, marking the whole run failed
			// with the exception message.
			operationResult.setSuccess(false);
			operationResult.setMsg(e.getMessage());
			return operationResult;
		} finally {
			// Runs on success, failure and exception alike, so a log entry that was written always
			// receives the final status.
			updateRuleTaskLogStatus(ruleTaskLogId, operationResult);
		}

	}

	private void updateRuleTaskLogStatus(Long ruleTaskLogId,
			EpbsOperationResult<String> operationResult) {
		// The id is null only when insertRuleTaskLog threw before returning, and then there is no
		// entry to update.
		if (Objects.nonNull(ruleTaskLogId)) {
			RuleTaskDataServiceImpl.getInstance().updateLog(ruleTaskLogId, operationResult);
		}
	}

	/**
	 * Runs one flow step and stores its data on the flow object through setResult before handing
	 * the result back to the loop.
	 */
	private EpbsOperationResult<String> executeTaskFlowByStep(RuleTaskFlow executeRuleTaskFlow) {
		long ruleTaskNodeId = executeRuleTaskFlow.getRuleTaskNode().getId();
		String nodeType = executeRuleTaskFlow.getRuleTaskNode().getNodeType();
		if (DebugServiceHelper.isDebugMonitorLog()) {
			LOG.info("[RuleTaskDiag] beforeExecuteNode, ruleTaskNodeId=" + ruleTaskNodeId
					+ ", nodeType=" + nodeType);
		}
		TaskNodeExecuteService taskNodeExecuteService = TaskNodeExecuteServiceFactory
				.create(nodeType);
		EpbsOperationResult<String> result = taskNodeExecuteService
				.doExecute(executeRuleTaskFlow.getRuleTaskFlowNode(), this.ruleTaskExecuteContext);

		// 更新进度
		int parallelNodeSize = CollectionUtils
				.isEmpty(executeRuleTaskFlow.getRuleTaskFlowNode().getContainerNodes()) ? 1
						: executeRuleTaskFlow.getRuleTaskFlowNode().getContainerNodes().size() + 1;
		// A container step counts itself plus each inner node, so a container with 3 inner nodes
		// adds 4 and any other step adds 1.
		updateTaskProcess(parallelNodeSize);

		executeRuleTaskFlow.setResult(result.getData());
		if (DebugServiceHelper.isDebugMonitorLog()) {
			LOG.info("[RuleTaskDiag] afterExecuteNode, ruleTaskNodeId=" + ruleTaskNodeId
					+ ", nodeType=" + nodeType + ", success=" + result.isSuccess());
		}
		return result;
	}

	private void updateTaskProcess(int incrementSize) {
		// Progress is tracked only with an exec task id and a non-zero total node count, which
		// also keeps the percentage below from dividing by zero.
		if (StringUtils.isNotBlank(this.ruleTaskExecuteContext.getExecTaskId()) && this.ruleTaskExecuteContext.getAllNodeSize() != 0) {
			String lockKey = KEY_PROCESS + this.ruleTaskExecuteContext.getExecTaskId();
			try (DLock lock = DLock.create(lockKey)) {
				// Waits up to 3000 ms for the lock; if it is not obtained, this step's increment
				// is dropped and no progress is reported.
				if (lock.tryLock(3000)) {
					try {
						int finshCount = 0;
						// The counter starts at 0 when the cache has no entry yet, as for the
						// first step of a run.
						if (AppCacheServiceHelper.get(lockKey) != null) {
							finshCount = (Integer) (AppCacheServiceHelper.get(lockKey));
						}
						// 处理条数递增
						finshCount += incrementSize;
						AppCacheServiceHelper.put(lockKey, finshCount);

						// Integer percentage: with 20 nodes in total and 7 finished, 7 * 100 / 20
						// gives 35.
						JobUtil.updateJobProcess(this.ruleTaskExecuteContext.getExecTaskId(),
								finshCount * 100 / this.ruleTaskExecuteContext.getAllNodeSize(),
								ResManager.loadKDString("任务执行中，请稍候。",
										"TaskFlowExecuteServiceImpl_2", "epm-emr-business", new Object[0]),
								null);
					} finally {
						lock.unlock();
					}

				}
			}

		}
	}

	private long insertRuleTaskLog(RuleTaskFlow ruleTaskFlow, Long ruleTaskLogId) {
		RuleTaskLog ruleTaskLog = new RuleTaskLog();
		if (LongUtil.isvalidLong(ruleTaskLogId)) {
			ruleTaskLog.setId(ruleTaskLogId);
		}
		ruleTaskLog.setUserName(RequestContext.getOrCreate().getUserName());
		ruleTaskLog.setRuleTask(ruleTaskFlow.getTaskId());
		ruleTaskLog.setRuleTaskNumber(ruleTaskFlow.getTaskNumber());
		BizRuleExecParam.BizRuleExecCommonParam param = this.ruleTaskExecuteContext.getBizRuleExecParam()
				.getCommonParam();
		// Each parameter pair is wrapped in a one-element list under the same key because
		// convertToRuleParam takes list-valued entries.
		Map<String, List<Pair<Long, String>>> ruleParams = new HashMap<>(16);
		for (Map.Entry<String, Pair<Long, String>> kv : param.getParams().entrySet()) {
			ruleParams.put(kv.getKey(), Lists.newArrayList(kv.getValue()));
		}
		// The rule parameters for the starting node's model are serialized to JSON, gzipped and
		// Base64-encoded into one string stored on the log.
		String ruleParamStr = GZIPUtils.zipAndBase64(SerializationUtils
				.toJsonString(RuleExecuteServiceHelper.convertToRuleParam(
						ruleTaskFlow.getRuleTaskFlowNode().getModel(), ruleParams)));
		ruleTaskLog.setExecParam(ruleParamStr);
		return RuleTaskDataServiceImpl.getInstance().saveLog(ruleTaskLog);
	}

}
