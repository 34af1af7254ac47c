/*
 * Hands out one template cache and one report-scheme cache per account id, creating each on its
 * first request. computeIfAbsent on a ConcurrentHashMap runs the constructor at most once per
 * account even under concurrent calls, so callers in the same account share one cache object.
 */
package kd.epm.emr.business.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.emr.business.cache.ReportSchemeLocalMemoryCache;
import kd.epm.emr.business.cache.TemplateLocalMemoryCache;
import kd.epm.epbs.common.cache.ICache;

public class EmrCacheGenFactory {

    private final static Map<String, ICache> templateCacheFactory = new ConcurrentHashMap<>();
    private final static Map<String, ICache> reportSchemeCacheFactory = new ConcurrentHashMap<>();

    public static ICache getTemplateCache() {
        return templateCacheFactory.computeIfAbsent(CacheKeyUtil.getAcctId(), key -> new TemplateLocalMemoryCache());
    }

    public static ICache getReportSchemeCache() {
        return reportSchemeCacheFactory.computeIfAbsent(CacheKeyUtil.getAcctId(), key -> new ReportSchemeLocalMemoryCache());
    }
}
