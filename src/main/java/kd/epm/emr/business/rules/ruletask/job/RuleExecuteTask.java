/*
 * Runs a rule task as a scheduled job. It reads the model, domain and task ids and a serialized
 * parameter map from the job params, then expands each key's candidate values into combinations.
 * It builds one BizRuleExecParam per combination and passes them all to
 * EmrRuleExecuteServiceHelper.executeRuleTask in a single call. Progress is reported at 0 before
 * the work and at 100 after it, and the custom data returns the task id with a success flag. The
 * elapsed time and the parameter counts are recorded as a business metric last.
 */
package kd.epm.emr.business.rules.ruletask.job;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;

public class RuleExecuteTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The start time is taken first, so the metric at the end covers parsing, validation and
        // execution together.
        long start = System.currentTimeMillis();
        Object args = params.get("params");
        Long modelId = LongUtil.toLong(params.get("modelId"));
        Long domainId = LongUtil.toLong(params.get("domainId"));
        Long ruleTaskId = LongUtil.toLong(params.get("taskId"));
        // Missing ids or a missing payload fail before any progress is reported, so a job with bad
        // input never shows as running.
        if (args == null || IDUtils.isNull(ruleTaskId) || IDUtils.isNull(modelId) || IDUtils.isNull(domainId)) {
            throw new KDBizException(ResManager.loadKDString("参数有问题。", "RuleExecuteTask_4", "epm-emr-business"));
        }
        feedbackProgress(0, ResManager.loadKDString("任务执行中，请稍候。", "RuleExecuteTask_1", "epm-emr-business"), null);
        String pamStr = args.toString();
        // The payload must be a JSON map from parameter key to an array of objects.
        Map<String,JSONArray> paramMap = ObjectSerialUtil.parseObject(pamStr,Map.class);
        // Each array element must be a JSONObject with a Long p1 and a String p2, or the cast
        // throws; for example {"A":[{"p1":1,"p2":"x"},{"p1":2,"p2":"y"}]} becomes A ->
        // [(1,x),(2,y)].
        Map<String, List<Pair<Long,String>>> inputParams = paramMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().stream().map(e -> Pair.onePair(((JSONObject)e).getLong("p1"),((JSONObject)e).getString("p2"))).collect(Collectors.toList()),(e1,e2) -> e2));
        // Each map in the result is one chosen set of key-to-pair values; the list size is stamped
        // on every rule param as paramSize.
        List<Map<String, Pair<Long, String>>> allParams = RuleTaskHelper.cartesianProduct(inputParams);

        //转换参数，填充规则计算入参信息。
        List<BizRuleExecParam> ruleParamList = new ArrayList<>();
        allParams.forEach(param -> {
            BizRuleExecParam ruleParam = new BizRuleExecParam();
            // Every param shares the scheduler's job id, uses the rule task id as its trigger and
            // is logged as a TASK run.
            ruleParam.setExecTaskId(super.taskId);
            ruleParam.setParamSize(allParams.size());
            ruleParam.setNotSort(true);
            ruleParam.setTriggerId(ruleTaskId);
            ruleParam.setRuleLogType(RuleLogTypeEnum.TASK);
            // Copies each chosen pair of this combination into the common params under its key.
            param.forEach((key, value) -> ruleParam.addCommonParamPair(key, value.p1, value.p2));
            //校验规则参数。
            RuleHelper.checkRuleParam(modelId, domainId, ruleParam);
            ruleParamList.add(ruleParam);
        });

        // If the expansion yields no combinations, the job fails with the same message as for
        // missing ids.
        if (CollectionUtils.isEmpty(ruleParamList)) {
            throw new KDBizException(ResManager.loadKDString("参数有问题。", "RuleExecuteTask_4", "epm-emr-business"));
        }
        RuleTaskExecuteRequestParam ruleTaskExecuteRequestParam = new RuleTaskExecuteRequestParam(ruleTaskId);
        List<Map<Long, String>> operationResult = EmrRuleExecuteServiceHelper
                .executeRuleTask(Collections.singletonList(ruleTaskExecuteRequestParam), ruleParamList);
        Map<String,Object> result =MapInitHelper.ofMap("taskId",ruleTaskId);
        // Any value other than exactly "true", including null, in any result map marks the whole
        // run failed; an empty result list counts as success.
        if (operationResult.stream().anyMatch(e -> e.values().stream().anyMatch(k -> !"true".equals(k)))) {
            feedbackProgress(100, ResManager.loadKDString("执行失败，请查看执行日志", "RuleExecuteTask_3", "epm-emr-business"), null);
            result.put("success",false);
        }else{
            feedbackProgress(100, ResManager.loadKDString("执行完成", "RuleExecuteTask_2", "epm-emr-business"), null);
            result.put("success",true);
        }
        // The custom data map always carries taskId and success for whoever reads the job result.
        feedbackCustomdata(result);
        // The labels include the full input parameter JSON and the number of combinations that
        // were run.
        EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_RULE_TASK_EXECUTE, MetricsLabelBuilder.create().modelId(modelId).domainId(domainId).addLabel("ruleTaskId", ruleTaskId).
                addLabel("allParamSize", ruleParamList.size()).addLabel("inputParams",JSONUtils.toJson(inputParams)), System.currentTimeMillis() - start);
    }
}
