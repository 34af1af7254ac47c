/*
 * Runs planning rules three ways: the enabled rules assigned to a template, rule tasks dispatched
 * to a remote rule service, and a script generated by a builder. Template rules are loaded from
 * the model's metadata entities, turned into rule objects with their segments, and handed to the
 * shared executor with template log settings. Rule tasks run as one pooled job per execution
 * parameter, and each job calls the remote service for every task in turn. When a call times out,
 * the job polls the task log every ten seconds until the task ends.
 */
package kd.epm.emr.business.rules.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.RuleScriptBuilder;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.business.utils.DispatchUtils;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class EmrRuleExecuteServiceHelper {

    private static final Log LOG = LogFactory.getLog(EmrRuleExecuteServiceHelper.class);
    /**
     * Sleep between status checks in pollStatus, in milliseconds (10 seconds).
     */
    public static final int INTERVAL_TIME = 10000;


    /**
     * Each dims entry becomes a common parameter keyed by its name, with the pair's id and text.
     * Any non-empty result from the executor is replaced by a single entry keyed 0 that holds a
     * generic failure message pointing to the rule execution log.
     */
    public static Map<Long, String> executeBizRules(long modelId, long templateId, Map<String, Pair<Long, String>> dims) {

        List<Rules> rules = findRules(modelId, templateId);
        BizRuleExecParam.BizRuleExecCommonParam commonParam = new BizRuleExecParam.BizRuleExecCommonParam();
        dims.forEach((k, v) -> {
            commonParam.addCommonParamPair(k, v.p1, v.p2);
        });
        Map<String, Object> params = new HashMap<>(16);
        params.put("bizRuleExecCommonParam", commonParam);
        params.put("ruleLogType", RuleLogTypeEnum.TEMPLATE);
        params.put("ruleLogTriggerId", templateId);
        Map<Long, String> result = RuleExecuteServiceHelper.executeBizRules(rules, params);
        if (MapUtils.isNotEmpty(result)) {
            Map<Long, String> commonResult = new HashMap<>();
            commonResult.put(0L, ResManager.loadKDString("规则执行失败，详情请查看规则执行日志。", "EmrRuleExecuteServiceHelper_1",
                "epm-emr-business"));
            return commonResult;
        }
        return result;
    }

    private static List<Rules> findRules(long modelId, long templateId) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);


        // The rule assignments for the template supply the rule ids; a template with no
        // assignments yields an empty id list for the in filter.
        DynamicObjectCollection assignRules = QueryServiceHelper.query(
                epbsModelCache.getMetaDataEntity("epbs_rule_assigntemplate"),
                "rule",
                new QFilter[]{
                        new QFilter("template", "=", templateId)
                });

        List<Long> ruleIds = assignRules.stream().map(dy -> dy.getLong("rule")).collect(Collectors.toList());

        // Only enabled rules are kept, and rules of the CONFIG_PCCALC type are left out.
        QFilter[] filters = {
                new QFilter("id", "in", ruleIds)
                        .and("status", "=", RuleStatusEnum.ENABLE.getStatus())
                        .and("ruletype", "!=", RuleTypeEnum.CONFIG_PCCALC.getValue())
        };

        // Rules are ordered by sequence, so rulesList keeps that order for execution. Segment
        // fields are expanded through getEntryEntityFields.
        DynamicObject[] ruleDys = BusinessDataServiceHelper.load(epbsModelCache.getMetaDataEntity("epbs_rule_entity"), "id,model,domain,number,sequence,ruletype,entryentity,entryentity.seq," + getEntryEntityFields("segment_", "name,isenable,commitjsexpr,ownermodel,commitexpression,scope,scopeshow,expression,expressionshow"), filters, "sequence");

        List<Rules> rulesList = new ArrayList<>(ruleDys.length);
        for (DynamicObject ruleDy : ruleDys) {

            Rules rules = RuleHelper.createRules(ruleDy.getLong("id"),
                    ruleDy.getLong("model_id"),
                    ruleDy.getLong("domain_id"),
                    ruleDy.getString("number"),
                    ruleDy.getInt("sequence"),
                    ruleDy.getInt("ruletype")
            );

            rules.registerRuleSegment(
                    false,
                    Optional.ofNullable(RuleTypeEnum.getEnumFromValue("" + rules.getType())).orElseGet(() -> RuleTypeEnum.CONFIG_CAL),
                    ruleDy.getDynamicObjectCollection("entryentity")
            );
            rulesList.add(rules);
        }
        return rulesList;
    }

    /**
     * Prefixes each comma-separated field with entryentity and the prefix; for example, prefix
     * segment_ with fields name,isenable gives
     * entryentity.segment_name,entryentity.segment_isenable.
     */
    private static String getEntryEntityFields(String prefix, String fields) {
        StringJoiner stringJoiner = new StringJoiner(",");
        for (String field : fields.split(",")) {
            stringJoiner.add("entryentity." + prefix + field);
        }
        return stringJoiner.toString();
    }

    /**
     * 执行规则任务
     */
    public static List<Map<Long, String>> executeRuleTask(List<RuleTaskExecuteRequestParam> params,
                                                          List<BizRuleExecParam> executeParams) {
        // An empty task list only logs a warning and returns an empty list, while a missing or
        // empty parameter list is rejected with an exception.
        if (params.isEmpty()) {
            LOG.warn("没有需要执行的规则任务内容");
            return new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(executeParams)) {
            throw new KDBizException(ResManager.loadKDString("执行参数不允许为空。", "EmrRuleExecuteServiceHelper_3",
                "epm-emr-business"));
        }

        // Jobs add to this list from pool threads, hence the synchronized wrapper; maps arrive in
        // the order the jobs finish.
        List<Map<Long, String>> resultList = Collections.synchronizedList(new ArrayList<>());
        List<Runnable> tasks = new ArrayList<>(executeParams.size());
        for (BizRuleExecParam executeParam : executeParams) {

            // One job per execution parameter. Inside it the tasks run one after another, and each
            // result maps a task id to "true" or "false".
            tasks.add(() -> {
                Map<Long, String> perExecuteParamResult = Maps.newLinkedHashMapWithExpectedSize(params.size());

                for (RuleTaskExecuteRequestParam param : params) {

                    // A new request holding only the task id is built for each call, and its log
                    // id is what polling reads after a timeout.
                    RuleTaskExecuteRequestParam copyRuleTaskExecuteRequestParam = new RuleTaskExecuteRequestParam(param.getRuleTaskId());
                    EpbsOperationResult<String> operationResult;
                    try {
                        operationResult = (EpbsOperationResult<String>) DispatchUtils.invokeEmrService("RuleExecuteMsService", "executeRuleTask",
                            new Object[]{copyRuleTaskExecuteRequestParam, executeParam});
                    } catch (Exception e) {
                        if (Objects.nonNull(e.getCause())) {
                            try {
                                // Only a cause whose class is exactly the Dubbo TimeoutException
                                // triggers polling. Subclasses and every other cause are logged
                                // and rethrown, which fails the job. If the timeout class cannot
                                // be found, the error is wrapped in a KDBizException.
                                if (Class.forName("com.alibaba.dubbo.remoting.TimeoutException") == e.getCause().getClass()) {
                                    operationResult = pollStatus(copyRuleTaskExecuteRequestParam.getRuleTaskLogId());
                                } else {
                                    LOG.error("调用微服务失败。", e);
                                    throw e;
                                }
                            } catch (ClassNotFoundException ex) {
                                throw new KDBizException(ex, new ErrorCode("ClassNotFoundException", ""));
                            }
                        } else {
                            LOG.error("调用微服务失败。", e);
                            throw e;
                        }
                    }
                    perExecuteParamResult.put(copyRuleTaskExecuteRequestParam.getRuleTaskId(), Boolean.toString(operationResult.isSuccess()));
                }

                if (!perExecuteParamResult.isEmpty()) {
                    resultList.add(perExecuteParamResult);
                }
            });

        }

        // batchExecute4Await hands every job to the rule task pool at once, and the collected list
        // is returned after it.
        ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_RULE_TASK_POOLS).batchExecute4Await(tasks);
        return resultList;
    }

    /**
     * Loops with no attempt limit. After each ten-second sleep it checks the stop flag first, then
     * the log status. Success gives a true result, fail gives false with an empty message, and
     * stop or force stop gives false with the terminated message. Any other status keeps waiting.
     * An interrupt ends the loop with false and the exception message.
     */
    private static EpbsOperationResult<String> pollStatus(long ruleTaskLogId) {
        try {
            while (true) {

                Thread.sleep(INTERVAL_TIME);

                // 检查任务是否被终止
                if (RuleTaskHelper.isStop(ruleTaskLogId)) {
                    return new EpbsOperationResult<>(false,
                        ResManager.loadKDString("任务被终止", "EmrRuleExecuteServiceHelper_4",
                            "epm-emr-business"));
                }

                // 检查任务日志状态
                String ruleTaskLogStatus = RuleTaskHelper.getRuleTaskLogStatus(ruleTaskLogId);
                if (RuleTaskRunningStatusEnum.SUCCESS.getStatus().equals(ruleTaskLogStatus)) {
                    return new EpbsOperationResult<>(true, "");
                }
                if (RuleTaskRunningStatusEnum.FAIL.getStatus().equals(ruleTaskLogStatus)) {
                    return new EpbsOperationResult<>(false, "");
                }
                if (RuleTaskRunningStatusEnum.STOP.getStatus().equals(ruleTaskLogStatus)
                    || RuleTaskRunningStatusEnum.FORCE_STOP.getStatus().equals(ruleTaskLogStatus)) {
                    return new EpbsOperationResult<>(false,
                        ResManager.loadKDString("任务被终止", "EmrRuleExecuteServiceHelper_4",
                            "epm-emr-business"));
                }

            }
        } catch (InterruptedException e) {
            LOG.error("pollStatus failed.", e);
            return new EpbsOperationResult<>(false, e.getMessage());
        }
    }


    /**
     * 执行生成的脚本。
     */
    public static Map<Long, String> executeBizRuleScript(RuleScriptBuilder ruleScriptBuilder) {
        // The builder's script becomes a one-off rule for its model and business domain, and its
        // args are passed to the executor only when present.
        String script = ruleScriptBuilder.buildScript();
        Rules bizRule = RuleHelper.createRuleScript(ruleScriptBuilder.getModelId(), ruleScriptBuilder.getBizDomainId(), script);

        if (Objects.nonNull(ruleScriptBuilder.getArgs())) {
            return RuleExecuteServiceHelper.executeBizRules(bizRule, ruleScriptBuilder.getArgs());
        } else {
            return RuleExecuteServiceHelper.executeBizRules(bizRule);
        }

    }
}
