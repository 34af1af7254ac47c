// Stand-in for the host platform: what the other stand-ins need from the host: values it supplies to called
// methods (request context, views), a record of what views and files were asked to show or write, a folder for
// files, micro-services (of other apps, or the application's own declared in host/services.json), and reflective
// calls into stand-ins written elsewhere.
package stubhost;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;

public final class Host {
    /** Host-supplied parameter types -> the stand-in class the host makes for them. */
    private static final Map<String, String> SUPPLIED = new LinkedHashMap<>();
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final List<Object> RECORDS = new ArrayList<>();

    static {
        SUPPLIED.put("kd.bos.form.IFormView", "stubhost.op.RecordingFormView");
        SUPPLIED.put("kd.bos.form.IPageCache", "stubhost.op.MapPageCache");
        SUPPLIED.put("kd.bos.form.IClientViewProxy", "stubhost.op.RecordingClientViewProxy");
        SERVICES.put("epdm.MainModelDDLService", new stubhost.data.DdlService());
    }

    private Host() {
    }

    /** True when the host supplies values of this parameter type. */
    public static boolean supplies(Class<?> type) {
        return type == RequestContext.class || type == java.util.function.IntConsumer.class || SUPPLIED.containsKey(type.getName());
    }

    /** The value the host gives a parameter of this type: the current request context, a progress recorder, or a new recording view. */
    public static Object supply(Class<?> type) {
        if (type == RequestContext.class) {
            return RequestContext.get();
        }
        if (type == java.util.function.IntConsumer.class) {
            // a long task's progress callback: the host's task monitor records each percentage
            return (java.util.function.IntConsumer) percent -> record("progress", percent);
        }
        String impl = SUPPLIED.get(type.getName());
        if (impl == null) {
            return null;
        }
        try {
            return Class.forName(impl).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the stand-in host has no " + impl + " to supply " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(impl + ": " + e, e);
        }
    }

    /** Records what a view showed, a file written, ...; the runner prints the records. */
    public static synchronized void record(String kind, Object what) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("kind", kind);
        r.put("what", what);
        RECORDS.add(r);
    }

    public static synchronized List<Object> records() {
        return new ArrayList<>(RECORDS);
    }

    public static synchronized void clearRecords() {
        RECORDS.clear();
    }

    private static final Map<String, Map<?, ?>> CACHES = new ConcurrentHashMap<>();

    /** A named in-process cache map of the stand-in host; Store.clear() empties them all. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> cacheMap(String name) {
        return (Map<K, V>) CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    public static void clearCaches() {
        for (Map<?, ?> m : CACHES.values()) {
            // a local cache the module keeps in its own static map starts empty too
            m.values().forEach(v -> {
                if (v instanceof LocalMemoryCache) {
                    ((LocalMemoryCache) v).clear();
                }
            });
            m.clear();
        }
    }

    /** A folder for the files the run writes (./target/host-files, else under java.io.tmpdir). */
    public static File fileFolder() {
        File dir = new File("target", "host-files");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = new File(System.getProperty("java.io.tmpdir"), "host-files");
            dir.mkdirs();
        }
        return dir;
    }

    /** Makes a micro-service of another app available to DispatchServiceHelper. */
    public static void registerService(String appId, String serviceName, Object impl) {
        SERVICES.put(appId + "." + serviceName, impl);
    }

    /** Calls a registered service's public method of that name taking that many arguments. */
    public static Object invokeService(String appId, String serviceName, String methodName, Object... params) {
        Object impl = SERVICES.computeIfAbsent(appId + "." + serviceName, Host::declaredService);
        if (impl == null) {
            throw new UnsupportedOperationException("the stand-in host has no service " + appId + "." + serviceName
                    + " (called: " + methodName + ")");
        }
        int n = params == null ? 0 : params.length;
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n) {
                return invoke(m, impl, params);
            }
        }
        throw new UnsupportedOperationException(appId + "." + serviceName + " has no method " + methodName + " with " + n + " arguments");
    }

    /** The application's own micro-service declared in host/services.json ("app.Service": class), or null. */
    private static Object declaredService(String key) {
        try (java.io.InputStream in = Host.class.getClassLoader().getResourceAsStream("host/services.json")) {
            String cls = in == null ? null : com.alibaba.fastjson.JSON.parseObject(
                    org.apache.commons.io.IOUtils.toString(in, java.nio.charset.StandardCharsets.UTF_8)).getString(key);
            if (cls == null) {
                return null;
            }
            java.lang.reflect.Constructor<?> c = Class.forName(cls).getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("host/services.json, " + key + ": " + e, e);
        }
    }

    /** Calls a public static method of a stand-in class written elsewhere (found by name). */
    public static Object call(String className, String methodName, Class<?>[] types, Object... args) {
        Method m;
        try {
            m = Class.forName(className).getMethod(methodName, types);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new UnsupportedOperationException("the stand-in host lacks " + className + "." + methodName + ": " + e);
        }
        return invoke(m, null, args);
    }

    /** Invokes and rethrows what the method threw. */
    public static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException(t.getMessage(), t);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
