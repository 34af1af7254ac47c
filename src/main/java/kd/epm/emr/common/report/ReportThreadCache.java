/*
 * Memoizes report records and report-scheme data in the platform's per-thread cache. Each kind
 * gets its own key prefix, so both kinds can use the same key strings.
 */
package kd.epm.emr.common.report;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/** Per-request (thread) memo of report records and report scheme data. */
public class ReportThreadCache {

    /**
     * The two prefixes keep a record key and a scheme key with the same suffix in separate cache
     * entries.
     */
    private static final String RECORD = "emr_report_record|";
    private static final String SCHEME = "emr_rpt_scheme|";

    private ReportThreadCache() {
    }

    public static <T> T getReportRecord(String key, Supplier<T> supplier) {
        // The caller's Supplier is adapted to the cache's loader through a method reference. The
        // result type T is whatever the caller expects for that key.
        return ThreadCache.get(RECORD + key, supplier::get);
    }

    public static <T> T getRptScheme(String key, Supplier<T> supplier) {
        return ThreadCache.get(SCHEME + key, supplier::get);
    }
}
