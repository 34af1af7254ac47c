// Stand-in for the host platform: runs a rule script with Rhino: the function manager's public methods become global functions
// (as named, in upper case, and "$UPPER_SNAKE"), D_<dim> functions per model dimension; then the engine scripts and the rule's script run in order.
package kd.epm.epbs.business.rules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;

import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.util.SimpleScriptInfo;
import kd.epm.epbs.business.rules.api.RulesEngine;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DefaultRulesEngine implements RulesEngine {
    private final ComputingContext ctx;
    private VarProvider varProvider;

    public DefaultRulesEngine(ComputingContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void execute(String scriptName, String script) {
        varProvider = createVarProvider(ctx);
        List<ScriptInfo> scripts = getScriptInfos();
        beforeAddCurrentScript(scripts);
        scripts.add(new SimpleScriptInfo(scriptName == null ? "rule" : scriptName, script));
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            ScriptableObject scope = cx.initStandardObjects();
            for (String name : varProvider.getVarNames()) {
                ScriptableObject.putProperty(scope, name, Context.javaToJS(varProvider.getVar(name), scope));
            }
            for (ScriptInfo info : scripts) {
                if (info.getScript() != null && !info.getScript().isEmpty()) {
                    cx.evaluateString(scope, info.getScript(), info.getName(), 1, null);
                }
            }
        } catch (WrappedException e) {
            Throwable t = e.getWrappedException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new RuleException(t);
        } catch (RhinoException e) {
            throw new RuleException(e.details() + " (" + e.sourceName() + ":" + e.lineNumber() + ")");
        } finally {
            Context.exit();
        }
        if (!ctx.getTraceLogs().isEmpty()) {
            saveTraceLog(ctx.getTraceLogs(), ctx);
        }
    }

    protected VarProvider createVarProvider(ComputingContext rulesEngineContext) {
        return new RuleVarProvider(rulesEngineContext);
    }

    /** The engine's own scripts: the bindings of the script functions. */
    protected List<ScriptInfo> getScriptInfos() {
        List<ScriptInfo> list = new ArrayList<>();
        Object manager = varProvider.getVar(RuleVarProvider.FUNCTION_VAR);
        if (manager != null) {
            list.add(new SimpleScriptInfo("bindings", buildBindings(manager.getClass())));
        }
        return list;
    }

    protected void beforeAddCurrentScript(List<ScriptInfo> scriptInfos) {
    }

    protected void saveTraceLog(List<Map<String, Object>> traceLogList, ComputingContext context) {
    }

    private String buildBindings(Class<?> cls) {
        String rf = RuleVarProvider.FUNCTION_VAR;
        StringBuilder sb = new StringBuilder();
        Set<String> done = new LinkedHashSet<>();
        for (Method m : cls.getMethods()) {
            if (m.getDeclaringClass() == Object.class || Modifier.isStatic(m.getModifiers()) || !done.add(m.getName())) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            String call = p.length == 1 && p[0] == Object[].class
                    ? rf + "." + m.getName() + "(Array.prototype.slice.call(arguments))"
                    : rf + "." + m.getName() + ".apply(" + rf + ", arguments)";
            Set<String> names = new LinkedHashSet<>();
            names.add(m.getName());
            names.add(m.getName().toUpperCase());
            names.add("$" + m.getName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase());
            for (String n : names) {
                sb.append("function ").append(n).append("(){ return ").append(call).append("; }\n");
            }
        }
        if (done.contains("dim") && ctx.getModelId() != 0L) {
            Map<String, String> dims = EpbsModelCacheHelper.get(ctx.getModelId()).getShortDimNum2DimNum();
            Set<String> all = new LinkedHashSet<>(dims.keySet());
            all.addAll(dims.values());
            for (String d : all) {
                if (d != null && d.matches("[A-Za-z_$][\\w$]*")) {
                    sb.append("function D_").append(d).append("(){ return ").append(rf)
                            .append(".dim('").append(d).append("', Array.prototype.slice.call(arguments)); }\n");
                }
            }
        }
        return sb.toString();
    }
}
