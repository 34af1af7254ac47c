// Stand-in for the host platform: builds CLEAR(SCOPE(...)) for the collected members, run with the given common members.
package kd.epm.epbs.business.rules.support;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.business.rules.core.BizRuleExecParam;

public class ClearRuleScriptBuilder extends RuleScriptBuilder {
    private final BizRuleExecParam execParam;

    public ClearRuleScriptBuilder(long modelId, String bizModelNumber, BizRuleExecParam execParam) {
        super(modelId, bizModelNumber);
        this.execParam = execParam;
    }

    @Override
    public String buildScript() {
        return "CLEAR(" + buildScope() + ");";
    }

    @Override
    public Map<String, Object> getArgs() {
        if (execParam == null) {
            return null;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("bizRuleExecCommonParam", execParam.getCommonParam());
        return args;
    }
}
