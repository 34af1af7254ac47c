// Stand-in for the host platform: date helpers; OA dates are days since 1899-12-30 (spreadsheet dates).
package kd.epm.epbs.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtils {
    static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM"};
    private static final long OA_EPOCH = -2209161600000L;
    private static final long DAY = 86400000L;

    /** "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when the time of day is not midnight. */
    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(text.trim());
    }

    /** Parses the common date patterns; throws when none fits. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String s = text.trim();
        for (String p : PATTERNS) {
            if (p.length() == s.length() || (p.contains("HH") && s.length() >= p.length() - 2)) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        throw new ParseException("Unparseable date: \"" + text + "\"", 0);
    }

    public static Date parseStrDate(String text) throws ParseException {
        return parseDate(text);
    }

    /** Like parseStrDate, also accepting OA date numbers. */
    public static Date parseStrDate2(String text) throws ParseException {
        if (isOADate(text)) {
            return fromOADate(Double.parseDouble(text.trim()));
        }
        return parseDate(text);
    }

    public static Date normalizeDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getDayAround(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date getDayBefore(Date date) {
        return date == null ? null : getDayAround(date, -1);
    }

    public static boolean isOADate(String text) {
        if (text == null || !text.trim().matches("-?\\d+(\\.\\d+)?")) {
            return false;
        }
        double d = Double.parseDouble(text.trim());
        return d > 0 && d < 2958466;
    }

    public static double convertToOADate(Date date) {
        long local = date.getTime() + java.util.TimeZone.getDefault().getOffset(date.getTime());
        return (local - OA_EPOCH) / (double) DAY;
    }

    public static Date fromOADate(double oaDate) {
        long local = OA_EPOCH + Math.round(oaDate * DAY);
        return new Date(local - java.util.TimeZone.getDefault().getOffset(local));
    }
}
