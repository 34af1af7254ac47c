/*
 * Customises the default rules engine for report rules. It plugs in an EmrVarProvider for script
 * variables and saves trace logs through RuleHelper. It adds a preset script to the script list
 * the base engine builds. Before the current script is added, it appends a script that calls
 * $CLEAR_SCOPE().
 */
package kd.epm.emr.business.rules.scriptrule;

import java.util.List;
import java.util.Map;

import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.DefaultRulesEngine;
import kd.epm.epbs.business.rules.support.JavaScriptLoader;

public class EmrRuleEngine extends DefaultRulesEngine {
    /**
     * Loaded once when the class initialises, so every engine instance shares the same script
     * text.
     */
    private static final String presetScript = JavaScriptLoader.getStringFromResources("emr/rules/emr_biz_rule.js");

    public EmrRuleEngine(ComputingContext ctx) {
        super(ctx);
    }

    @Override
    protected void saveTraceLog(List<Map<String, Object>> traceLogList, ComputingContext context)  {
        RuleHelper.saveDataTraceLog(traceLogList,context);
    }

    @Override
    protected VarProvider createVarProvider(ComputingContext rulesEngineContext) {
        return new EmrVarProvider(rulesEngineContext);
    }

    @Override
    protected List<ScriptInfo> getScriptInfos() {
        List<ScriptInfo> superScriptInfos = super.getScriptInfos();
        // Adds to the list returned by the base class, so the preset script comes after every base
        // script in that list.
        superScriptInfos.add(new SimpleScriptInfo("emr_biz_rule.js", presetScript));
        return superScriptInfos;
    }

    @Override
    protected void beforeAddCurrentScript(List<ScriptInfo> superScriptInfos) {
        // The base hook runs first, so the clear-scope call lands after anything it adds and just
        // before the current script.
        super.beforeAddCurrentScript(superScriptInfos);
        //在这个地方注入清理spliteScope方法
        superScriptInfos.add(new SimpleScriptInfo("clearScope", "$CLEAR_SCOPE()"));
    }



}
