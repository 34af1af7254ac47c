// Stand-in for the host platform: dates in the cube are kept as OA date numbers in text form.
package kd.epm.epbs.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

public class OlapDateUtils {
    public static String parseOlapDate(Date date) {
        if (date == null) {
            return null;
        }
        return new BigDecimal(DateTimeUtils.convertToOADate(date)).setScale(6, BigDecimal.ROUND_HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public static Date olapDateToDate(String oaDate) {
        return oaDate == null || oaDate.trim().isEmpty() ? null : DateTimeUtils.fromOADate(Double.parseDouble(oaDate.trim()));
    }

    /** A date, date text or OA number as the cube keeps it. */
    public static String getOlapDateString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return parseOlapDate((Date) value);
        }
        String s = value.toString().trim();
        if (s.isEmpty() || DateTimeUtils.isOADate(s)) {
            return s;
        }
        try {
            return parseOlapDate(DateTimeUtils.parseDate(s));
        } catch (ParseException e) {
            return s;
        }
    }

    public static Date getDate(Object value) throws ParseException {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.startsWith("/OADate(") && s.endsWith(")/")) {
            s = s.substring(8, s.length() - 2);
        }
        if (DateTimeUtils.isOADate(s)) {
            return olapDateToDate(s);
        }
        return DateTimeUtils.parseDate(s);
    }

    /** The value as SpreadJS writes dates: /OADate(n)/. */
    public static String getOADateForSpreadJs(Object value) throws ParseException {
        Date date = getDate(value);
        return date == null ? null : "/OADate(" + parseOlapDate(date) + ")/";
    }
}
