// Stand-in for the host platform: short conversions of loosely typed values (null gives 0, "" or null).
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

public class D {
    public static long l(Object v) {
        return LongUtil.toLong(v);
    }

    public static int i(Object v) {
        return v == null || v.toString().trim().isEmpty() ? 0 : n(v).intValue();
    }

    public static String s(Object v) {
        return v == null ? null : v.toString();
    }

    public static BigDecimal n(Object v) {
        return NumberUtil.toBigDecimal(v);
    }

    public static Date toDate(Object v) {
        try {
            return OlapDateUtils.getDate(v);
        } catch (ParseException e) {
            return null;
        }
    }
}
