/*
 * Runs each logic entry of a share rule set through ShareRuleEngineService and writes the engine's
 * per-key messages into the rule execution log. Empty content for a rule stops the run with a
 * RuleException that names the rule set number and the logic name. A successful run wraps the
 * engine's message map. Any exception is caught and becomes a failed result carrying the trace log
 * cached under the rule set id, so those messages are still logged before the failure is rethrown
 * as a RuleException. Rules later in the set do not run after a failure.
 */
package kd.epm.emr.business.rules.sharerule;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.sharerule.service.ShareRuleEngineService;
import kd.epm.epbs.business.rules.api.AbstractRuleExecutor;
import kd.epm.epbs.business.rules.api.Rule;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.trace.TraceLogCache;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRuleExecutor extends AbstractRuleExecutor {
    @Override
    public void doExecute(Rules rules, Map<String, Object> args) {
        // When the base executor asks to skip, no rule runs and nothing is logged.
        if (isSkipExecute()) {
            return;
        }

        for (Rule rule : rules) {
            String content = rule.getContent();
            if (StringUtils.isEmpty(content)) {
                throw new RuleException(String.format(ResManager.loadKDString("执行分摊规则“%1$s”逻辑“%2$s”失败，未提交可执行的内容，请检查配置。", "ShareRuleExecutor_1", "epm-emr-business"),
                        rules.getNumber(), rule.getName()));
            }

            EpbsOperationResult<Map<Long, List<String>>> operationResult;
            try {
                operationResult = new EpbsOperationResult<>(true, "", new ShareRuleEngineService(rules.getModelId(), rules.getId(), content, args).share());
            } catch (Exception e) {
                operationResult = new EpbsOperationResult<>(false, e.getMessage(), TraceLogCache.get(rules.getId()));
            }

            Map<Long, List<String>> data = operationResult.getData();
            if (Objects.nonNull(data)) {
                // Every message is logged against its map key and the rule set id; on failure the
                // map comes from TraceLogCache rather than the engine.
                data.forEach((k, v) -> v.forEach(msg -> RuleUtil.doExecuteLog(msg, rules.getId(), k)));
            }
            if (!operationResult.isSuccess()) {
                throw new RuleException(operationResult.getMsg());
            }
        }

    }

    @Override
    public String getErrMsg(Throwable e, boolean isDebug) {
        // The text reported for an error is the deepest cause's message as RuleUtil resolves it,
        // whatever the debug flag.
        return RuleUtil.getBottomMessage(e);
    }
}
