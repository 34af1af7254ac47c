// Stand-in for the host platform: reflection helpers.
package kd.epm.epbs.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {
    public static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName() + ": " + e, e);
        }
    }

    /** Calls the public static method of that name whose parameters take the arguments. */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                    try {
                        return m.invoke(null, args);
                    } catch (IllegalArgumentException e) {
                        // next overload
                    }
                }
            }
            throw new IllegalStateException("no method " + className + "#" + methodName);
        } catch (InvocationTargetException e) {
            Throwable c = e.getCause();
            throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "#" + methodName + ": " + e, e);
        }
    }
}
