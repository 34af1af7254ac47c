// Stand-in for the host platform: base rule executor: checks, then runs each segment (doExecute); errors carry the innermost message.
package kd.epm.epbs.business.rules.api;

import java.util.Map;

import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;

public abstract class AbstractRuleExecutor implements RuleExecutor {
    private boolean skipExecute;

    @Override
    public void execute(Rules rules, Map<String, Object> args) {
        beforeExecute(rules, args);
        EpbsOperationResult<Boolean> check = checkRuleParam(rules, args);
        if (check != null && !check.isSuccess()) {
            throw new RuleException(check.getMsg());
        }
        doExecute(rules, args);
    }

    /** A rule without segments is skipped. */
    protected void beforeExecute(Rules rules, Map<String, Object> args) {
        skipExecute = rules == null || rules.isEmpty();
    }

    protected EpbsOperationResult<Boolean> checkRuleParam(Rules rules, Map<String, Object> args) {
        return null;
    }

    public abstract void doExecute(Rules rules, Map<String, Object> args);

    protected boolean isSkipExecute() {
        return skipExecute;
    }

    public String getErrMsg(Throwable e, boolean isDebug) {
        if (e == null) {
            return "";
        }
        return isDebug ? String.valueOf(e) : RuleUtil.getBottomMessage(e);
    }
}
