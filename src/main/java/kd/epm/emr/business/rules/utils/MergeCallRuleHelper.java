/*
 * Runs the single enabled rule task that matches a model, business domain, merge rule type and
 * entity dimension. It first checks that exactly one task qualifies. It then resolves each of the
 * task's parameter dimensions from the caller's values or from the task's configured default
 * member. These go to EmrRuleExecuteServiceHelper.executeRuleTask as one task with one parameter
 * set, and any result other than success becomes a business exception naming the task.
 */
package kd.epm.emr.business.rules.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

public class MergeCallRuleHelper {

    private static final Log logger = LogFactory.getLog(MergeCallRuleHelper.class);


    /**
     * Tasks are matched on status 1 and on having a parameter entry for the entity dimension. No
     * match is only logged and skipped, while two or more matches stop the call with their numbers
     * listed.
     */
    public static void callTaskRule(long modelId, long domianId, MergeRuleTypeEnum type, long entityDimId, Map<String, Pair<Long, String>> params) {
        DynamicObjectCollection tasks = QueryServiceHelper.query(
            "emr_rule_task_entity",
            "id,number",
            new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("domain", "=", domianId),
                new QFilter("status", "=", "1"),
                new QFilter("mergetype", "=", type.getValue()),
                new QFilter("paramentry.dimension.id", "=", entityDimId)
            }
        );
        if (CollectionUtils.isEmpty(tasks)) {
            logger.warn(String.format("跳过执行，体系：%s，业务模型：%s，规则类型：%s，主体：%s，参数：%s 没有找到有效的规则任务。", modelId, domianId, type.getName(), entityDimId, params));
            return;

        }
        if (tasks.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("找到多条类别为“%1$s”的规则任务“%2$s”，请检查数据。", "MergeCallRuleHelper_1",
                "epm-emr-business",
                type.getName(),
                tasks.stream().map(e -> e.getString("number")).collect(Collectors.toList())));
        }

        // Each returned row carries one parameter entry of the chosen task: its dimension id,
        // number and name, the required flag and the default member.
        DynamicObjectCollection paramDoc = QueryServiceHelper.query(
            "emr_rule_task_entity",
            "paramentry.dimension.id,paramentry.dimension.number,paramentry.dimension.name,paramentry.require,paramentry.member",
            new QFilter[]{new QFilter("id", "=", tasks.get(0).getLong("id"))}
        );

        Map<String, Pair<Long, String>> executeParams = new HashMap<>(16);
        for (DynamicObject dyn : paramDoc) {
            String dimNum = dyn.getString("paramentry.dimension.number");
            // A caller value keyed by the dimension number wins. Otherwise a non-null default
            // member id is looked up in the dimension's member cache. A missing cache or member
            // gives null, and so does having no default.
            Pair<Long, String> param = Optional.ofNullable(params.get(dimNum)).orElseGet(
                () -> {
                    long memberId = dyn.getLong("paramentry.member");
                    if (IDUtils.isNotNull(memberId)) {
                        return Optional.ofNullable(EmrMemberCacheHelper.get(modelId, dyn.getLong("paramentry.dimension.id")))
                            .map(e -> e.getMember(memberId))
                            .map(e -> Pair.onePair(e.getId(), e.getNumber()))
                            .orElse(null);
                    }
                    return null;

                }
            );
            // A required dimension left null fails the whole call; optional ones without a value
            // are simply not passed on.
            if (dyn.getBoolean("paramentry.require") && param == null) {
                throw new KDBizException(ResManager.loadKDString("规则任务“%1$s”缺少参数“%2$s”，请检查配置。", "MergeCallRuleHelper_2",
                    "epm-emr-business",
                    tasks.get(0).getString("number"), dyn.getString("paramentry.dimension.name")));

            }
            if (param != null) {
                executeParams.put(dimNum, param);

            }

        }
        executeTaskRule(
            modelId,
            domianId,
            tasks.get(0).getLong("id"),
            tasks.get(0).getString("number"),
            executeParams
        );


    }

    private static void executeTaskRule(long modelId, long domainId, long taskId, String taskNumber, Map<String, Pair<Long, String>> executeParams) {

        // Parameters go in as common parameter pairs, and the task id becomes the trigger of a
        // TASK type rule log.
        BizRuleExecParam ruleParam = new BizRuleExecParam();
        if (executeParams != null) {
            executeParams.forEach((k, v) -> ruleParam.getCommonParam().addCommonParamPair(k, v.p1, v.p2));
        }
        ruleParam.setRuleLogType(RuleLogTypeEnum.TASK);
        ruleParam.setTriggerId(taskId);
        List<Map<Long, String>> maps = EmrRuleExecuteServiceHelper.executeRuleTask(
            Collections.singletonList(new RuleTaskExecuteRequestParam(taskId)),
            Collections.singletonList(ruleParam)
        );

        // Results are per-task "true" or "false" strings, and the first value that is not "true"
        // throws. A task that came back false from polling, such as one that was stopped,
        // therefore also fails here.
        for (Map<Long, String> map : maps) {

            for (Map.Entry<Long, String> result : map.entrySet()) {
                if (!result.getValue().equals(Boolean.toString(true))) {
                    throw new KDBizException(ResManager.loadKDString("规则任务“%1$s”执行异常,请查看规则任务执行日志。", "MergeCallRuleHelper_4",
                        "epm-emr-business", taskNumber));
                }
            }
        }

    }


}
