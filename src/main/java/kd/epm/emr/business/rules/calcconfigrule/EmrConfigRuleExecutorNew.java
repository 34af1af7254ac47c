/*
 * Runs calculation-config rules by passing the content of each rule in a Rules group to
 * EmrConfigRuleService. Execution is skipped entirely when isSkipExecute() is true. A rule with
 * empty content is rejected at once. When the service throws, a formatted message with the group
 * number and the deepest cause is stored in the trace log cache under the group id. A
 * RuleException is then thrown, which ends the loop, so later rules in the group do not run.
 */
package kd.epm.emr.business.rules.calcconfigrule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.calcconfigrule.service.EmrConfigRuleService;
import kd.epm.epbs.business.rules.api.AbstractRuleExecutor;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 计算被-计算配置规则新增
 */
public class EmrConfigRuleExecutorNew extends AbstractRuleExecutor {
    public void doExecute(Rules rules, Map<String, Object> args) {
        if (isSkipExecute()) {
            return;
        }

        for (Rule rule : rules) {
            String content = rule.getContent();
            // Empty content is a configuration error and throws before any service call, so
            // nothing is written to the trace cache for it.
            if (StringUtils.isEmpty(content)) {
                throw new RuleException(String.format(ResManager.loadKDString("执行计算配置规则“%1$s”失败，未提交可执行的内容，请检查配置。",
                        "EmrConfigRuleExecutorNew_1", "epm-emr-business", new Object[0]), rules.getNumber()));
            }
            EpbsOperationResult<Map<Long, List<String>>> operationResult;
            try {
                // The service is built from the group's model, domain and id plus this rule's
                // content and the caller's args.
                EmrConfigRuleService.of(rules.getModelId(), rules.getDomainId(), rules.getId(), content, args).execute();
                operationResult = new EpbsOperationResult(true, "");
            } catch (Exception e) {
                // The cache entry is keyed by the rules id, so a later failure in the same group
                // replaces the earlier message list.
                Map<Long, List<String>> result = TraceLogCache.get(rules.getId(), LinkedHashMap::new);
                List<String> messages = new ArrayList<>();
                messages.add(String.format(ResManager.loadKDString("%1$s规则%2$s", "EmrConfigRuleExecutorNew_2", "epm-emr-business", new Object[0]),
                        rules.getNumber(),
                        getErrMsg(e, rules.isDebug())));
                result.put(rules.getId(), messages);
                operationResult = new EpbsOperationResult(false, e.getMessage());
            }
            // The success branch always builds a successful result, so this throw fires only after
            // the catch block has recorded a message.
            if (!operationResult.isSuccess()) {
                throw new RuleException(operationResult.getMsg());
            }
        }
    }

    @Override
    public String getErrMsg(Throwable e, boolean isDebug) {
        // isDebug is not used; a non-null error always yields the bottom-most message from
        // RuleUtil.
        if (Objects.isNull(e)) {
            return "";
        }
        return RuleUtil.getBottomMessage(e);
    }


}
