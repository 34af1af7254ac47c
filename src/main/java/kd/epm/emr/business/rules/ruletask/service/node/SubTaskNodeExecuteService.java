/*
 * Runs a flow node that calls other rule tasks. For each detail entry of the node it looks up the
 * referenced task, which must be enabled, and turns the configured dimension parameters into
 * member lists. It then runs that task once per member combination through
 * RuleTaskHelper.executeRuleTask. buildSubTaskInputParams builds the parameters and relies on
 * expandMemberPairs to widen each chosen member by its scope, using the model's member cache. Runs
 * are sequential and stop at the first failure, which returns a message naming the task.
 */
package kd.epm.emr.business.rules.ruletask.service.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigSubTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class SubTaskNodeExecuteService implements TaskNodeExecuteService {
    private static final Log LOG = LogFactory.getLog(SubTaskNodeExecuteService.class);
    /**
     * One shared instance is enough because the class keeps no per-call state; every call works
     * only on its arguments and local variables.
     */
    private static final TaskNodeExecuteService INSTANCE = new SubTaskNodeExecuteService();

    private SubTaskNodeExecuteService() {
    }

    public static TaskNodeExecuteService getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the node's detail entries in order and returns early with a failure on the first entry
     * whose task is not enabled or whose run fails; otherwise it returns the freshly constructed
     * result object.
     */
    @Override
    public EpbsOperationResult<String> execute(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
        List<RuleTaskNodeDetail> detail = ruleTaskFlowNode.getRuleTaskNode().getDetail();
        EpbsOperationResult<String> operationResult = new EpbsOperationResult<>();
        if (CollectionUtils.isNotEmpty(detail)) {
            long modelId = ruleTaskFlowNode.getModel();
            for (RuleTaskNodeDetail task : detail) {
                //基本信息
                RuleTaskConfig property = task.getProperty();
                // Both values are read from the detail's property bag by key and cast, so the
                // configuration must have stored a Long under taskId and a list of SubTaskParam
                // under subTaskParamList.
                Long taskId = (Long) property.getProperty("taskId");
                List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList = (List<RuleTaskConfigSubTask.SubTaskParam>) property.getProperty("subTaskParamList");
                // The filter requires both the id and the enabled status, so a task that exists
                // but is disabled also yields null and makes the node fail.
                DynamicObject enableTaskDy = QueryServiceHelper.queryOne(
                        "emr_rule_task_entity",
                        String.join(",", "id", "name"),
                        new QFilter("id", "in", taskId).and("status", "=", RuleTaskStatusEnum.ENABLE.getStatus()).toArray());
                if (enableTaskDy == null) {
                    return new EpbsOperationResult<>(false, ResManager.loadKDString("无启用的子任务，请检查子任务配置。", "SubTaskNodeExecuteService_1","epm-emr-business",new Object[0]));
                }

                // The keys are dimension numbers and the values are member id/number pairs; an
                // empty map results when no parameter names a valid dimension with members.
                Map<String, List<Pair<Long, String>>> inputParams = buildSubTaskInputParams(modelId, subTaskParamList);
                List<Map<String, Pair<Long, String>>> allCombinations = RuleTaskHelper.cartesianProduct(inputParams);

                // With no combinations the task is still run once, with an empty member map, so a
                // task without input parameters is not skipped.
                if (CollectionUtils.isEmpty(allCombinations)) {
                    //子任务输入参数为空，按照空维度成员组合执行一次
                    BizRuleExecParam subTaskBizRuleExecParam = ruleTaskExecuteContext.getSubTaskBizRuleExecParam(Collections.emptyMap());
                    // Each run gets a new context that holds only the derived execution parameter,
                    // so node statuses recorded in the parent context are not shared with the
                    // called task.
                    RuleTaskExecuteContext subTaskContext = new RuleTaskExecuteContext();
                    subTaskContext.setBizRuleExecParam(subTaskBizRuleExecParam);
                    EpbsOperationResult<String> subTaskOperationResult = RuleTaskHelper.executeRuleTask(enableTaskDy.getLong("id"), subTaskContext);
                    if (!subTaskOperationResult.isSuccess()) {
                        return new EpbsOperationResult<>(false, ResManager.loadKDString("子任务“%s”执行失败，请查看执行日志。", "SubTaskNodeExecuteService_2","epm-emr-business",new Object[]{enableTaskDy.getString("name")}));
                    }

                } else {
                    // Combinations run one after another, and the first failed run returns at
                    // once, so the remaining combinations and detail entries are never executed.
                    for (Map<String, Pair<Long, String>> combination : allCombinations) {
                        BizRuleExecParam subTaskBizRuleExecParam = ruleTaskExecuteContext.getSubTaskBizRuleExecParam(combination);
                        RuleTaskExecuteContext subTaskContext = new RuleTaskExecuteContext();
                        subTaskContext.setBizRuleExecParam(subTaskBizRuleExecParam);
                        EpbsOperationResult<String> subTaskOperationResult = RuleTaskHelper.executeRuleTask(enableTaskDy.getLong("id"), subTaskContext);
                        if (!subTaskOperationResult.isSuccess()) {
                            return new EpbsOperationResult<>(false, ResManager.loadKDString("子任务“%s”执行失败，请查看执行日志。", "SubTaskNodeExecuteService_2","epm-emr-business",new Object[]{enableTaskDy.getString("name")}));
                        }
                    }
                }
            }
        }

        // Reached only when every detail entry ran without failure, or when the node has no detail
        // entries.
        return operationResult;
    }

    /**
     * Builds the input for the combination step by grouping expanded members under their
     * dimension's number; parameters for the same dimension are appended to one shared list.
     */
    private Map<String, List<Pair<Long, String>>> buildSubTaskInputParams(long modelId, List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList) {
        Map<String, List<Pair<Long, String>>> inputParams = new HashMap<>(16);
        if (CollectionUtils.isEmpty(subTaskParamList)) {
            return inputParams;
        }
        for (RuleTaskConfigSubTask.SubTaskParam subTaskParam : subTaskParamList) {
            // Parameters without a valid dimension id are dropped rather than failing the node.
            if (!LongUtil.isvalidLong(subTaskParam.getDimId())) {
                continue;
            }
            Map<Long, Integer> midMap = subTaskParam.getMid();
            // When no member-to-scope map is configured but a single member id is, that member is
            // used with scope value 10.
            if (MapUtils.isEmpty(midMap) && LongUtil.isvalidLong(subTaskParam.getMemberId())) {
                midMap = new HashMap<>(2);
                midMap.put(subTaskParam.getMemberId(), 10);
            }
            if (MapUtils.isNotEmpty(midMap)) {
                // A dimension id missing from the model is only logged, and the parameter is
                // skipped.
                DimensionBean dimension = EpbsModelCacheHelper.get(modelId).getDimensionById(subTaskParam.getDimId());
                if (dimension == null) {
                    LOG.warn("SubTask param dimId {} not found in model {}", subTaskParam.getDimId(), modelId);
                    continue;
                }

                List<Pair<Long, String>> pairs = expandMemberPairs(modelId, subTaskParam.getDimId(), midMap);
                if (CollectionUtils.isNotEmpty(pairs)) {
                    // The list is created on first use for a dimension number and later parameters
                    // add to it.
                    inputParams.computeIfAbsent(dimension.getNumber(), k -> new ArrayList<>(16)).addAll(pairs);
                }
            }
        }

        return inputParams;
    }

    /**
     * Expands each valid member id by its scope into the members that RangeEnum selects and
     * deduplicates them by id in a LinkedHashMap. A member reached twice keeps its first position.
     * For example, if A expands to A and B, and B expands to B and C, the result is A, B, C.
     */
    private List<Pair<Long, String>> expandMemberPairs(long modelId, long dimId, Map<Long, Integer> midMap) {
        Map<Long, Pair<Long, String>> resultMap = new LinkedHashMap<>();
        midMap.forEach((memberId, scope) -> {
            if (!LongUtil.isvalidLong(memberId)) {
                return;
            }
            // Member ids not found in the dimension's cache are skipped.
            MemberBean member = EpbsMemberCacheHelper.get(modelId, dimId).getMember(memberId);
            if (member != null) {
                RangeEnum rangeEnum = RangeEnum.getRangeByVal(scope);
                List<MemberBean> expandedMembers = member.getMembers(rangeEnum);
                for (MemberBean m : expandedMembers) {
                    resultMap.put(m.getId(), Pair.onePair(m.getId(), m.getNumber()));
                }
            }
        });

        return new ArrayList<>(resultMap.values());
    }
}
