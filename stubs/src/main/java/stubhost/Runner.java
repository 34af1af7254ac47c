// Stand-in for the host platform: the start of the stand-in host.
//   Runner [--data FILE.json]... [--dump ENTITY]... CALL [ARGS.json]
//   CALL: pkg.Class#method[(Type,..)] [ARGS] ... (several calls run in order on the same store; public; static, or on an instance made with the no-arg constructor), ARGS a JSON array
//         (a file, or the JSON text itself); parameters of host-supplied types are supplied by stubhost.Host.
//   or:   --op OPKEY --entity ENTITY --ids 1,2 (runs the operation through stubhost.op.OperationRunner.run).
// Prints JSON: result, changes per entity, section changes, records, dumps. A failing job prints the error and
// exits with 1.
package stubhost;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) {
        Map<String, Object> out = new LinkedHashMap<>();
        int rc = 0;
        try {
            out.put("result", plain(run(args, out)));
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            t.printStackTrace();
            out.put("error", cause.getMessage() != null ? cause.getMessage() : cause.toString());
            rc = 1;
        }
        out.put("changes", plain(Store.changes()));
        Map<String, Object> sections = new LinkedHashMap<>();
        for (Section s : Store.sections()) {
            sections.put(s.key(), plain(s.changes()));
        }
        out.put("sections", sections);
        out.put("records", plain(Host.records()));
        Object dump = out.remove("dump");
        if (dump != null) {
            out.put("dump", dump);
        }
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteDateUseDateFormat,
                SerializerFeature.WriteNonStringKeyAsString));
        System.out.flush();
        System.exit(rc);
    }

    private static Object run(String[] args, Map<String, Object> out) throws Exception {
        List<String> dumps = new ArrayList<>();
        List<String[]> calls = new ArrayList<>();
        String op = null;
        String entity = null;
        String ids = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--data".equals(a)) {
                Store.load(Paths.get(args[++i]));
            } else if ("--dump".equals(a)) {
                dumps.add(args[++i]);
            } else if ("--op".equals(a)) {
                op = args[++i];
            } else if ("--entity".equals(a)) {
                entity = args[++i];
            } else if ("--ids".equals(a)) {
                ids = args[++i];
            } else if (a.contains("#") || calls.isEmpty()) {
                calls.add(new String[]{a, null});
            } else {
                calls.get(calls.size() - 1)[1] = a;
            }
        }
        Store.resetChanges();
        Object result;
        if (op != null) {
            List<Object> idList = new ArrayList<>();
            if (ids != null) {
                for (String id : ids.split(",")) {
                    if (!id.trim().isEmpty()) {
                        idList.add(Store.key(id.trim()));
                    }
                }
            }
            result = Host.call("stubhost.op.OperationRunner", "run", new Class<?>[]{String.class, String.class, List.class},
                    op, entity, idList);
        } else if (calls.size() == 1) {
            result = invoke(calls.get(0)[0], calls.get(0)[1]);
        } else if (!calls.isEmpty()) {
            List<Object> results = new ArrayList<>();
            for (String[] c : calls) {
                results.add(plain(invoke(c[0], c[1])));
            }
            result = results;
        } else {
            throw new IllegalArgumentException("usage: [--data FILE.json]... [--dump ENTITY]... (pkg.Class#method [ARGS.json]"
                    + " | --op OPKEY --entity ENTITY --ids 1,2)");
        }
        if (!dumps.isEmpty()) {
            Map<String, Object> dump = new LinkedHashMap<>();
            for (String d : dumps) {
                dump.put(d, plain(Store.rows(d)));
            }
            out.put("dump", dump);
        }
        return result;
    }

    /** Calls pkg.Class#method with the JSON array's elements turned into the parameter types. */
    public static Object invoke(String call, String argsJson) throws Exception {
        int hash = call.indexOf('#');
        if (hash < 0) {
            throw new IllegalArgumentException("CALL must be pkg.Class#method: " + call);
        }
        Class<?> cls = Class.forName(call.substring(0, hash));
        String name = call.substring(hash + 1);
        String[] sig = null;
        if (name.endsWith(")") && name.contains("(")) {
            // pkg.Class#method(Type1,Type2) picks one of several overloads by the simple names of its parameter types
            String inner = name.substring(name.indexOf('(') + 1, name.length() - 1).replace(" ", "");
            sig = inner.isEmpty() ? new String[0] : inner.split(",");
            name = name.substring(0, name.indexOf('('));
        }
        JSONArray given = new JSONArray();
        if (argsJson != null) {
            String text = argsJson.trim().startsWith("[") ? argsJson
                    : new String(Files.readAllBytes(Paths.get(argsJson)), StandardCharsets.UTF_8);
            given = (JSONArray) JSON.parse(text, Feature.OrderedField);
        }
        Method found = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || sig != null && !sameSignature(m, sig)) {
                continue;
            }
            int n = 0;
            for (Class<?> p : m.getParameterTypes()) {
                n += Host.supplies(p) ? 0 : 1;
            }
            if (n == given.size()) {
                found = m;
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no public method " + call + " taking " + given.size() + " arguments");
        }
        Object[] values = new Object[found.getParameterCount()];
        Type[] types = found.getGenericParameterTypes();
        int g = 0;
        for (int i = 0; i < values.length; i++) {
            Class<?> p = found.getParameterTypes()[i];
            values[i] = Host.supplies(p) ? Host.supply(p) : toArg(given.get(g++), p, types[i]);
        }
        Object target = null;
        if (!Modifier.isStatic(found.getModifiers())) {
            java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            target = c.newInstance();
        }
        return Host.invoke(found, target, values);
    }

    private static boolean sameSignature(Method m, String[] sig) {
        Class<?>[] ps = m.getParameterTypes();
        if (ps.length != sig.length) {
            return false;
        }
        for (int i = 0; i < ps.length; i++) {
            if (!ps[i].getSimpleName().equals(sig[i]) && !ps[i].getName().equals(sig[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a JSON value into a parameter. An object with "@new" is built as a caller builds it: the constructor
     * taking the "@new" array, then each further key a method called with its array of arguments, in order.
     */
    private static Object toArg(Object json, Class<?> p, Type type) throws Exception {
        if (!(json instanceof JSONObject) || !((JSONObject) json).containsKey("@new")) {
            return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
        }
        Object target = null;
        for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
            JSONArray a = (JSONArray) e.getValue();
            if (target == null) {
                for (java.lang.reflect.Constructor<?> c : p.getConstructors()) {
                    if (c.getParameterCount() == a.size()) {
                        target = c.newInstance(castAll(a, c.getParameterTypes(), c.getGenericParameterTypes()));
                        break;
                    }
                }
                continue;
            }
            for (Method m : p.getMethods()) {
                if (m.getName().equals(e.getKey()) && m.getParameterCount() == a.size()) {
                    Host.invoke(m, target, castAll(a, m.getParameterTypes(), m.getGenericParameterTypes()));
                    break;
                }
            }
        }
        return target;
    }

    private static Object[] castAll(JSONArray a, Class<?>[] ps, Type[] types) throws Exception {
        Object[] v = new Object[ps.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = toArg(a.get(i), ps[i], types[i]);
        }
        return v;
    }

    /** Turns data entities into plain maps (references as ids) for printing. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(Rows.toRow((DynamicObject) v));
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) {
                l.add(plain(o));
            }
            return l;
        }
        if (v != null && !v.getClass().getName().startsWith("java.") && !v.getClass().isEnum()) {
            Object json = JSON.toJSON(v);
            if (json instanceof Map && ((Map<?, ?>) json).isEmpty()) {
                // no getters: print the object's own fields
                Map<String, Object> m = new LinkedHashMap<>();
                for (java.lang.reflect.Field f : v.getClass().getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        try {
                            m.put(f.getName(), plain(f.get(v)));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                return m;
            }
        }
        return v;
    }
}
