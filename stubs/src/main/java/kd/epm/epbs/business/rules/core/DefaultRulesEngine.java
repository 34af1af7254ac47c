// Stand-in for the host platform: runs a rule script with Rhino: the function manager's public methods become global functions
// (as named, in upper case, and "$UPPER_SNAKE"), D_<dim> functions per model dimension; then the engine scripts and the rule's script run in order.
// On objects of @KSObject classes a script calls the @KSMethod overloads of a name when there are any; a script function
// passed for a ScriptFunction is called with the Java call's arguments; a name or index the object lacks goes to its
// __getUndefinedProperty / __getUndefinedElement.
package kd.epm.epbs.business.rules.core;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;
import org.mozilla.javascript.WrappedException;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptInfo;
import kd.bos.script.VarProvider;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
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
            cx.setWrapFactory(new KSWrapFactory());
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

    /** Wraps objects of @KSObject classes so that their @KSMethod overloads answer the names they declare. */
    private static final class KSWrapFactory extends WrapFactory {
        @Override
        public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObject, Class<?> staticType) {
            if (javaObject != null && javaObject.getClass().isAnnotationPresent(KSObject.class)) {
                return new KSJavaObject(scope, javaObject, staticType);
            }
            return super.wrapAsJavaObject(cx, scope, javaObject, staticType);
        }
    }

    private static final class KSJavaObject extends NativeJavaObject {
        private static final long serialVersionUID = 1L;

        KSJavaObject(Scriptable scope, Object javaObject, Class<?> staticType) {
            super(scope, javaObject, staticType);
        }

        /** @KSMethod overloads of the name; else a method taking the script's arguments as one Object[]; else the Java members. */
        @Override
        public Object get(String name, Scriptable start) {
            final List<Method> ks = new ArrayList<>();
            Method packed = null;
            for (Method m : javaObject.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(KSMethod.class)) {
                    ks.add(m);
                } else if (m.getName().equals(name) && !m.isVarArgs() && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == Object[].class) {
                    packed = m;
                }
            }
            final Object plain = super.get(name, start);
            if (ks.isEmpty() && packed == null) {
                return plain == NOT_FOUND ? undefined("__getUndefinedProperty", name) : plain;
            }
            final Method pack = packed;
            return new BaseFunction() {
                private static final long serialVersionUID = 1L;

                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    for (Method m : ks) {
                        if (m.getParameterCount() == args.length) {
                            Object[] javaArgs = new Object[args.length];
                            Class<?>[] types = m.getParameterTypes();
                            for (int i = 0; i < args.length; i++) {
                                javaArgs[i] = types[i] == ScriptFunction.class && args[i] instanceof Function
                                        ? scriptFunction((Function) args[i], scope) : Context.jsToJava(args[i], types[i]);
                            }
                            return invoke(cx, scope, m, javaArgs);
                        }
                    }
                    if (pack != null && !(args.length == 1 && args[0] instanceof NativeArray) && !hasArity(name, args.length)) {
                        Object[] packedArgs = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            packedArgs[i] = Context.jsToJava(args[i], Object.class);
                        }
                        return invoke(cx, scope, pack, new Object[]{packedArgs});
                    }
                    if (plain instanceof Function) {
                        return ((Function) plain).call(cx, scope, thisObj, args);
                    }
                    throw new RuleException(name + ": no overload takes " + args.length + " arguments");
                }
            };
        }

        private boolean hasArity(String name, int n) {
            for (Method m : javaObject.getClass().getMethods()) {
                if (m.getName().equals(name) && (m.isVarArgs() || m.getParameterCount() == n && n != 1)) {
                    return true;
                }
            }
            return false;
        }

        private Object invoke(Context cx, Scriptable scope, Method m, Object[] javaArgs) {
            try {
                Object r = m.invoke(javaObject, javaArgs);
                return m.getReturnType() == void.class ? Context.getUndefinedValue()
                        : cx.getWrapFactory().wrap(cx, scope, r, m.getReturnType());
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw new WrappedException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new WrappedException(e);
            }
        }

        /** The object's answer for a missing member (wrapped), or NOT_FOUND when it has no such method. */
        private Object undefined(String method, Object key) {
            Method m;
            try {
                m = javaObject.getClass().getMethod(method, method.endsWith("Element") ? Object.class : String.class);
            } catch (NoSuchMethodException e) {
                return NOT_FOUND;
            }
            Context cx = Context.getCurrentContext();
            return invoke(cx, getParentScope(), m, new Object[]{key});
        }

        @Override
        public Object get(int index, Scriptable start) {
            return undefined("__getUndefinedElement", index);
        }
    }

    private static ScriptFunction scriptFunction(Function fn, Scriptable scope) {
        return args -> {
            Context cx = Context.getCurrentContext();
            Object[] wrapped = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                wrapped[i] = Context.javaToJS(args[i], scope);
            }
            Object r = fn.call(cx, scope, scope, wrapped);
            return r instanceof Scriptable || r == Context.getUndefinedValue() ? null : r;
        };
    }
}
