/*
 * Runs a data collection task node: it starts the remote collection task named in the node's
 * settings with parameters whose brace placeholders are filled from the rule's dimension members,
 * then polls a status value in the app cache every 10 seconds. Polling ends with success on the
 * success status, with failure on any status outside the running set or on an exception, and with
 * the stop result when the rule task log is flagged as stopped.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigEtlTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.common.enums.ETLStatusEnum;

/**
 * 执行采集任务节点服务
 */
public class EtlTaskNodeExecuteService implements TaskNodeExecuteService {

	public static final Log	LOG								= LogFactory.getLog(EtlTaskNodeExecuteService.class);

	/**
	 * 轮询采集状态集合, 需要继续轮询, 状态为排队中, 采集中, 整理数据中
	 */
	private static final Set<String> POLL_STATUS_COLLECTION = new HashSet<>();

	private static final TaskNodeExecuteService  INSTANCE              = new EtlTaskNodeExecuteService();

	static {
		// 需要继续轮询, 状态为排队中，采集中，整理数据中
		POLL_STATUS_COLLECTION.add(ETLStatusEnum.RUN_C.getNumber());
		POLL_STATUS_COLLECTION.add(ETLStatusEnum.RUN_R.getNumber());
		POLL_STATUS_COLLECTION.add(ETLStatusEnum.RUN_S1.getNumber());
		// 状态为空时也继续轮询
		POLL_STATUS_COLLECTION.add(null);
	}

	private EtlTaskNodeExecuteService() {

	}

	public static TaskNodeExecuteService getInstance() {
		return INSTANCE;
	}

	@Override
	public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
		// 发起采集集成, 返回数据采集运行ID
		for (RuleTaskNodeDetail ruleTaskNodeDetail : ruleTaskFlowNode.getRuleTaskNode().getDetail()) {
			// Only the first detail is ever handled because both branches return; a node with no
			// details falls through to the default result below.
			EPDMDataResponse<Object> response = runEtlTask(ruleTaskNodeDetail, ruleTaskExecuteContext);
			if (response.isSuccess()) {
				// 发起成功
				Object etlTaskRunningId = response.getData();
				// 查询采集运行状态, 获取采集失败需要的错误信息
				return pollEtlTaskStatus(etlTaskRunningId, () -> RuleTaskHelper.isStop(ruleTaskExecuteContext.getRuleTaskLogId()));
			} else {
				// 发起失败
				return new EpbsOperationResult<>(false, response.getMessage());
			}
		}
		return new EpbsOperationResult<>();
	}

	private EPDMDataResponse<Object> runEtlTask(RuleTaskNodeDetail ruleTaskNodeDetail, RuleTaskExecuteContext ruleTaskExecuteContext) {
		RuleTaskConfig property = ruleTaskNodeDetail.getProperty();
		// The id comes from the detail's property bag; one that IDUtils treats as null gives a 400
		// response instead of a service call.
		Long etlTaskId = (Long) property.getProperty("etlTaskId");
		if (IDUtils.isNull(etlTaskId)) {
			return new EPDMDataResponse<>(400,
					ResManager.loadKDString("采集任务%s不存在", "EtlTaskNodeExecuteService_3", "epm-emr-business",
							etlTaskId));
		}

		List<RuleTaskConfigEtlTask.EtlTaskParam> etlTaskParamList = (List<RuleTaskConfigEtlTask.EtlTaskParam>) property
				.getProperty("etlTaskParamList");
		// A missing parameter list counts as empty, so the task starts with no parameters; each
		// entry becomes a map of its number and its placeholder-resolved value.
		List<Map<String, Object>> etlTaskRunningParam = Optional.ofNullable(etlTaskParamList).orElseGet(ArrayList::new).stream()
				.map(etlTaskParam -> {
					Map<String, Object> map = new HashMap<>(16);
					map.put("number", etlTaskParam.getNumber());
					String realValue = replaceExecuteParam(etlTaskParam.getValue(), ruleTaskExecuteContext.getBizRuleExecParam());
					map.put("value", realValue);
					return map;
				}).collect(Collectors.toList());
		// Calls runningEtlTask on the epdm EtlTaskMsService through the dispatch helper; on
		// success the response data is the running id used for polling.
		return (EPDMDataResponse<Object>) DispatchServiceHelper.invokeBizService("epm", "epdm", "EtlTaskMsService",
				"runningEtlTask", new Object[] { etlTaskId, etlTaskRunningParam });
	}


	/**
	 * Matches one brace pair with no braces inside, so in {a{b}} only {b} matches.
	 */
	public static final Pattern PATTERN = Pattern.compile("(\\{[^{}]*})");
	/**
	 * 占位符替换
	 */
	private String replaceExecuteParam(Object value, BizRuleExecParam bizRuleExecParam) {
		Matcher matcher = PATTERN.matcher(value.toString());
		StringBuffer sb = new StringBuffer();
		BizRuleExecParam.BizRuleExecCommonParam commonParam = bizRuleExecParam.getCommonParam();
		// Each placeholder's inner text is looked up as a dimension number: with a pair for Entity
		// whose p2 is E01, X_{Entity} becomes X_E01, while a placeholder without a pair is written
		// back unchanged.
		while (matcher.find()) {
			String group = matcher.group(1);
			String dimNumber = group.substring(1, group.length() - 1);
			matcher.appendReplacement(sb, (String) Optional.ofNullable(commonParam
					.getDimMemberPair(dimNumber))
					.map(pair -> pair.p2)
					.orElseGet(() -> group));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 轮询采集任务执行结果
	 * 
	 * @param etlTaskRunningId
	 *            数据采集运行ID
	 */
	private EpbsOperationResult<String> pollEtlTaskStatus(Object etlTaskRunningId,
                                                          Supplier<Boolean> isStop) {
		try {
			while (true) {
				// Sleeps before every check, so even an already finished task is reported only
				// after at least 10 seconds.
				Thread.sleep(10 * 1000);
				// The stop flag is checked before the status, so a stop request wins over a status
				// that finished meanwhile.
				if (isStop.get()) {
					return stopStatusResult();
				}
				// A missing cache entry reads as null, which is in the polling set and keeps the
				// loop going.
				String etlTaskStatus = AppCacheServiceHelper.getString("epdm_etl_running_status:" + etlTaskRunningId);
				if (ETLStatusEnum.RUN_S.getNumber().equals(etlTaskStatus)) {
					// 采集成功
					return new EpbsOperationResult<>();
				}
				// Any status that is neither success nor in the polling set ends the node as
				// failed.
				if (!POLL_STATUS_COLLECTION.contains(etlTaskStatus)) {
					// 采集失败, 中断后续操作
					return new EpbsOperationResult<>(false, ResManager.loadKDString("采集任务执行失败",
							"EtlTaskNodeExecuteService_2", "epm-emr-business"));
				}
			}
		} catch (Exception e) {
			// Exceptions, including an interrupted sleep, are logged and the node fails with the
			// same message as a failed collection.
			EtlTaskNodeExecuteService.LOG.error("轮询采集任务状态" + etlTaskRunningId + "失败", e);
		}
		return new EpbsOperationResult<>(false, ResManager.loadKDString("采集任务执行失败",
				"EtlTaskNodeExecuteService_2", "epm-emr-business"));
	}
}
