/*
 * Reads report schemes through the account's report-scheme cache, loading and caching a
 * ReportSchemeInfo on a miss, and drops entries by scheme id. Keys come only from getCacheKey, so
 * get and both invalidate methods always address the same entries.
 */
package kd.epm.emr.business.cache.model;

import java.util.Set;

import kd.epm.emr.business.cache.factory.EmrCacheGenFactory;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.scheme.ReportSchemeInfo;
import kd.epm.epbs.common.util.CollectionUtils;

public class ReportSchemeCacheHelper {
    
    protected static final String REPORTSCHEME_CACHE_PREFIX = "ReportSchemeCacheHelper_";

    private static String getCacheKey(Long schemeId) {
        // The prefix already ends with an underscore, so scheme 42 gives
        // ReportSchemeCacheHelper__42, with two underscores.
        return REPORTSCHEME_CACHE_PREFIX + "_" + schemeId;
    }

    public static ReportSchemeInfo get(Long schemeId) {
        return (ReportSchemeInfo) EmrCacheGenFactory.getReportSchemeCache().getOrLoad(getCacheKey(schemeId),
                () -> {
                    return loadReportSchemeInfo(schemeId);
                });
    }

    private static ReportSchemeInfo loadReportSchemeInfo(Long schemeId) {

        ReportSchemeInfo reportSchemeInfo = new ReportSchemeInfo();
        reportSchemeInfo.loadSimpleDynamicObject(ReportSchemeProvider.loadReportScheme(schemeId));
        return reportSchemeInfo;
    }

    public static void invalidateCache(Long schemeId) {
        EmrCacheGenFactory.getReportSchemeCache().invalidateByKeys(new String[] { getCacheKey(schemeId) });
    }

    public static void batchInvalidateCache(Set<Long> schemeIds) {
        if (CollectionUtils.isNotEmpty(schemeIds)) {
            // A null or empty set does nothing; otherwise all keys go to the cache in a single
            // invalidate call.
            String[] cacheKeys = schemeIds.stream().map(e -> getCacheKey(e)).toArray(String[]::new);
            EmrCacheGenFactory.getReportSchemeCache().invalidateByKeys(cacheKeys);
        }
    }
   
}
