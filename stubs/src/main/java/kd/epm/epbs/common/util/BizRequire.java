// Stand-in for the host platform: business checks that throw with the supplied message.
package kd.epm.epbs.common.util;

import java.util.function.Supplier;

import kd.bos.exception.KDBizException;

public class BizRequire {
    public static void isTrue(boolean condition, Supplier<String> message) {
        if (!condition) {
            throw new KDBizException(message.get());
        }
    }

    public static void isFalse(boolean condition, Supplier<String> message) {
        isTrue(!condition, message);
    }
}
