/*
 * Turns a date value into a whole-day range of strings, from "yyyy-MM-dd 00:00:00" to "yyyy-MM-dd
 * 23:59:59". A Date is used directly. A String is tried against the pattern list in order and
 * falls back to OlapDateUtils. Any other non-null value goes straight to OlapDateUtils. Formatters
 * come from ThreadCache, one per pattern key, rather than being built on each call.
 */
package kd.epm.emr.business.analysis;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.epm.epbs.common.util.OlapDateUtils;

public class AnalysisDateUtil {

    /**
     * Tried in this order; the first pattern that parses wins, with the date-time forms before the
     * date-only forms.
     */
    protected static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd",
            "yyyy/MM/dd"
    };

    public static SimpleDateFormat getSimpleDateFormat() {
        return getCachedSimpleDateFormat("yyyy/MM/dd");
    }

    public static SimpleDateFormat getSimpleDateFormatDash() {
        return getCachedSimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * 根据 时间 查询时间段
     */
    public static Tuple<String, String> getDateByVal(Object val) {
        String begin = "";
        String end = "";
        try {
            Date date = null;
            if (val instanceof Date) {
                date = (Date) val;
            } else if (val instanceof String) {
                String strVal = val.toString().trim();
                if (strVal.isEmpty()) {
                    // A blank string yields both ends null, unlike the other failure paths, where
                    // end stays "".
                    return new Tuple<>(null, null);
                }

                // 尝试多种日期格式
                for (String pattern : DATE_PATTERNS) {
                    try {
                        SimpleDateFormat sdf = getCachedSimpleDateFormat(pattern);
                        date = sdf.parse(strVal);
                        // Stops at the first pattern that parses; a failed parse is swallowed so
                        // the next pattern is tried.
                        break;
                    } catch (Exception ignore) {
                    }
                }
                
                // Reached only if no pattern matched, for example for a value in the OLAP date
                // format.
                if (date == null) {
                    date = OlapDateUtils.olapDateToDate(strVal);
                }
            } else if (val != null) {
                date = OlapDateUtils.olapDateToDate(val.toString());
            }
            if (date != null) {
                SimpleDateFormat dashFormat = getSimpleDateFormatDash();
                begin = dashFormat.format(date) + " 00:00:00";
                end = dashFormat.format(date) + " 23:59:59";
            } else {
                // Begin is set to null to signal failure, while end keeps its initial "", so
                // callers should test begin.
                begin = null;
            }
        } catch (Exception e) {
            // An exception from the OLAP conversion leads to the same result as an unparseable
            // value: begin null, end "".
            begin = null;
        }
        return new Tuple<>(begin, end);
    }
    
    
    /**
     * 获取缓存的 SimpleDateFormat 实例
     * @param pattern 日期格式模式
     * @return SimpleDateFormat 实例
     */
    private static SimpleDateFormat getCachedSimpleDateFormat(String pattern) {
        // The pattern is turned into a cache key by replacing separators, e.g. "yyyy/MM/dd"
        // becomes "Analysis-SimpleDateFormat-yyyy__MM__dd".
        String cacheKey = "Analysis-SimpleDateFormat-" + pattern.replace("/", "__").replace(":", "_").replace(" ", "_").replace("-", "_");
        // The supplier creates the formatter only when ThreadCache has none for this key.
        SimpleDateFormat sdf = (SimpleDateFormat) ThreadCache.get(cacheKey, () -> new SimpleDateFormat(pattern));
        return sdf;
    }

}
