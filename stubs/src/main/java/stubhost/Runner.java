// Stand-in for the host platform: the start of the stand-in host.
//   Runner [--data FILE.json]... [--dump ENTITY]... CALL [ARGS.json]
//   CALL: pkg.Class#method[(Type,..)] [ARGS] ... (several calls run in order on the same store, each one request; public; static, or on an instance made with the no-arg constructor), ARGS a JSON array
//         (a file, or the JSON text itself); parameters of host-supplied types are supplied by stubhost.Host. Of overloads
//         (methods, constructors, "@new" method keys) taking as many arguments: in the order of their parameter type names,
//         the first the arguments convert to.
//         An element {"@entity": E, field: value, ...} is a data entity of E; an array of them a DynamicObjectCollection,
//         and so is {"@entity": E, "entry": [rows]} (the rows of E's entry). A first element {"@this": [ctor args], ...}
//         builds the instance the method runs on (as "@new" does; a class without a public constructor: its static getInstance).
//         {"@call": "pkg.Class#method", "@args": [..]} is what that static call returns. In "@new"/"@this" a method called
//         twice is named a second time with a trailing space. {"@class": C, "@new": [..]} (also a map argument's value)
//         is an object of class C.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
            Map<Object, Object> kept = new java.util.HashMap<>();
            for (String[] c : calls) {
                results.add(plain(invoke(c[0], c[1])));
                if (c[0].startsWith(kd.bos.cache.ThreadCache.class.getName() + "#")) {
                    // what the run sets in the request cache itself (the host's state of a page) stays for the next calls
                    kept = kd.bos.cache.ThreadCache.entries();
                    continue;
                }
                // each call is one request: the host empties its per-request cache when a request ends (the run's
                // node-cache key stays: GlobalCacheServiceHelper's node entries belong to the run)
                Object node = kd.bos.cache.ThreadCache.get("GlobalCacheServiceHelper.nodeKey");
                kd.bos.cache.ThreadCache.clear();
                kept.forEach(kd.bos.cache.ThreadCache::put);
                if (node != null) {
                    kd.bos.cache.ThreadCache.put("GlobalCacheServiceHelper.nodeKey", node);
                }
            }
            result = results;
        } else {
            throw new IllegalArgumentException("usage: [--data FILE.json]... [--dump ENTITY]... (pkg.Class#method [ARGS.json]"
                    + " | --op OPKEY --entity ENTITY --ids 1,2)");
        }
        // work the calls handed to the host's thread pools finishes before the run reports
        kd.epm.epbs.common.thread.ThreadPoolService.awaitIdle(600000L);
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
        // {"@this": [ctor args], method: [args]...} first: the instance the call runs on, built as its caller builds it
        JSONObject self = !given.isEmpty() && given.get(0) instanceof JSONObject && ((JSONObject) given.get(0)).containsKey("@this")
                ? (JSONObject) given.remove(0) : null;
        List<Method> candidates = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || sig != null && !sameSignature(m, sig)) {
                continue;
            }
            int n = 0;
            for (Class<?> p : m.getParameterTypes()) {
                n += Host.supplies(p) ? 0 : 1;
            }
            if (n == given.size()) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("no public method " + call + " taking " + given.size() + " arguments");
        }
        JSONArray args = given;
        Object[] picked = first(candidates, m -> {
            Object[] values = new Object[m.getParameterCount()];
            Type[] types = m.getGenericParameterTypes();
            int g = 0;
            for (int i = 0; i < values.length; i++) {
                Class<?> p = m.getParameterTypes()[i];
                values[i] = Host.supplies(p) ? Host.supply(p) : toArg(args.get(g++), p, types[i]);
            }
            return values;
        });
        Method found = (Method) picked[0];
        Object[] values = (Object[]) picked[1];
        Object target = null;
        if (self != null) {
            JSONObject spec = new JSONObject(new LinkedHashMap<String, Object>());
            spec.put("@new", self.get("@this"));
            for (Map.Entry<String, Object> e : self.entrySet()) {
                if (!"@this".equals(e.getKey())) {
                    spec.put(e.getKey(), e.getValue());
                }
            }
            target = toArg(spec, cls, cls);
        } else if (!Modifier.isStatic(found.getModifiers())) {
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
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("@call")) {
            // {"@call": "pkg.Class#method", "@args": [...]}: what a static call returns (e.g. a model cache by id)
            Object args = ((JSONObject) json).get("@args");
            return invoke(((JSONObject) json).getString("@call"), args == null ? null : JSON.toJSONString(args));
        }
        if (json instanceof String && p == java.io.InputStream.class) {
            // a text handed over as a stream (e.g. a file's content)
            return new java.io.ByteArrayInputStream(((String) json).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("@entity")) {
            // {"@entity": "E", "field": value, ...}: a data entity of E as a form model hands it over
            JSONObject row = new JSONObject(new LinkedHashMap<String, Object>((JSONObject) json));
            DynamicObject o = Rows.toObject((String) row.remove("@entity"), row);
            // {"@entity": "E", "entry": [rows]} for a collection: the entry rows of E, as a form's grid hands them over
            return DynamicObjectCollection.class.isAssignableFrom(p) ? o.getDynamicObjectCollection(row.keySet().iterator().next()) : o;
        }
        if (json instanceof JSONArray && DynamicObjectCollection.class.isAssignableFrom(p)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object r : (JSONArray) json) {
                rows.add((DynamicObject) toArg(r, DynamicObject.class, DynamicObject.class));
            }
            return rows;
        }
        if (json instanceof JSONArray && p.isArray() && !p.getComponentType().isPrimitive()) {
            // an array whose elements may be "@entity"/"@new" objects (e.g. DynamicObject[])
            Object arr = java.lang.reflect.Array.newInstance(p.getComponentType(), ((JSONArray) json).size());
            for (int i = 0; i < ((JSONArray) json).size(); i++) {
                java.lang.reflect.Array.set(arr, i, toArg(((JSONArray) json).get(i), p.getComponentType(), p.getComponentType()));
            }
            return arr;
        }
        if (json instanceof JSONArray && List.class.isAssignableFrom(p) && type instanceof java.lang.reflect.ParameterizedType
                && ((JSONArray) json).stream().anyMatch(e -> e instanceof JSONObject && ((JSONObject) e).containsKey("@new"))) {
            // a list whose elements are built with "@new" (e.g. List<QFilter>)
            Type t = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0];
            List<Object> list = new ArrayList<>();
            for (Object e : (JSONArray) json) {
                list.add(toArg(e, TypeUtils.getClass(t), t));
            }
            return list;
        }
        if (json instanceof JSONObject && ((JSONObject) json).containsKey("@class")) {
            // {"@class": "pkg.C", "@new": [..], ...}: an object of class C where the parameter's type is wider
            JSONObject spec = new JSONObject(new LinkedHashMap<String, Object>((JSONObject) json));
            Class<?> c = Class.forName((String) spec.remove("@class"));
            return toArg(spec, c, c);
        }
        if (json instanceof JSONObject && Map.class.isAssignableFrom(p) && ((JSONObject) json).values().stream()
                .anyMatch(v -> v instanceof JSONObject && ((JSONObject) v).containsKey("@class"))) {
            // a map (e.g. a form's context data) whose values {"@class": "pkg.Class", "@new": [..]} are built as objects
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                Object v = e.getValue();
                map.put(e.getKey(), v instanceof JSONObject && ((JSONObject) v).containsKey("@class") ? toArg(v, Object.class, Object.class) : v);
            }
            return map;
        }
        if (!(json instanceof JSONObject) || !((JSONObject) json).containsKey("@new")) {
            return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
        }
        Object target = null;
        for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
            JSONArray a = (JSONArray) e.getValue();
            if (target == null) {
                List<java.lang.reflect.Constructor<?>> ctors = new ArrayList<>();
                for (java.lang.reflect.Constructor<?> c : p.getConstructors()) {
                    if (c.getParameterCount() == a.size()) {
                        ctors.add(c);
                    }
                }
                if (!ctors.isEmpty()) {
                    // of several constructors taking as many arguments, the first the arguments convert to and that constructs
                    target = ((Object[]) first(ctors, c -> new Object[]{((java.lang.reflect.Constructor<?>) c).newInstance(
                            castAll(a, c.getParameterTypes(), c.getGenericParameterTypes()))})[1])[0];
                }
                // no public constructor: the class's public static getInstance(..) factory, as its callers get it
                for (Method m : p.getMethods()) {
                    if (target == null && "getInstance".equals(m.getName()) && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == a.size()) {
                        target = Host.invoke(m, null, castAll(a, m.getParameterTypes(), m.getGenericParameterTypes()));
                    }
                }
                continue;
            }
            List<Method> methods = new ArrayList<>();
            for (Method m : p.getMethods()) {
                if (m.getName().equals(e.getKey().trim()) && m.getParameterCount() == a.size()) {
                    methods.add(m);
                }
            }
            for (Method m : methods.isEmpty() ? p.getMethods() : new Method[0]) {
                // none of that name: one whose name differs only in case (a client command name such as "unLockCell")
                if (m.getName().equalsIgnoreCase(e.getKey().trim()) && m.getParameterCount() == a.size()) {
                    methods.add(m);
                }
            }
            if (methods.isEmpty()) {
                throw new IllegalArgumentException("no public method " + p.getName() + "#" + e.getKey().trim() + " taking "
                        + a.size() + " arguments");
            }
            Object[] picked = first(methods, m -> castAll(a, m.getParameterTypes(), m.getGenericParameterTypes()));
            Host.invoke((Method) picked[0], target, (Object[]) picked[1]);
        }
        return target;
    }

    private interface Convert {
        Object[] apply(java.lang.reflect.Executable m) throws Exception;
    }

    /**
     * Of several overloads taking as many arguments, in the order of their parameter type names (bridges last), the first
     * the arguments convert to (and, for a constructor, that constructs): {the overload, its arguments}. None: the last failure.
     */
    private static Object[] first(List<? extends java.lang.reflect.Executable> candidates, Convert convert) throws Exception {
        candidates.sort(java.util.Comparator.comparing(m -> m.isSynthetic() + java.util.Arrays.toString(
                java.util.Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray())));
        Exception failure = null;
        for (java.lang.reflect.Executable m : candidates) {
            try {
                return new Object[]{m, convert.apply(m)};
            } catch (java.lang.reflect.InvocationTargetException ex) {
                failure = ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
            } catch (Exception ex) {
                failure = ex;
            }
        }
        throw failure;
    }

    private static Object[] castAll(JSONArray a, Class<?>[] ps, Type[] types) throws Exception {
        Object[] v = new Object[ps.length];
        for (int i = 0; i < v.length; i++) {
            // null for a type the host supplies (a view in a constructor): the host's one
            v[i] = a.get(i) == null && Host.supplies(ps[i]) ? Host.supply(ps[i]) : toArg(a.get(i), ps[i], types[i]);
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
        if (v instanceof kd.bos.orm.query.QFilter) {
            return v.toString();
        }
        if (v instanceof kd.bos.algo.DataSet) {
            // a data set: its rows, field name to value
            List<Object> rows = new ArrayList<>();
            for (kd.bos.algo.Row r : (kd.bos.algo.DataSet) v) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < r.size(); i++) {
                    m.put(r.getRowMeta().getFieldName(i), plain(r.get(i)));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof com.google.common.collect.Table) {
            return plain(((com.google.common.collect.Table<?, ?, ?>) v).rowMap());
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
            Object json;
            try {
                json = JSON.toJSON(v);
            } catch (StackOverflowError | com.alibaba.fastjson.JSONException e) {
                // a graph with back references (parent/children, an object holding itself): printed with "$ref" for the repeats
                try {
                    return JSON.parse(JSON.toJSONString(v), Feature.DisableCircularReferenceDetect);
                } catch (StackOverflowError | com.alibaba.fastjson.JSONException endless) {
                    throw e;
                }
            }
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
