/*
 * Local in-memory cache for report schemes, created through the common cache factory under the
 * current account id and the name emr_$reportSchemeCache. Every instance shares one static config
 * with timeout 86400 and at most 100 items.
 */
package kd.epm.emr.business.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.cache.CacheKeyUtil;
import kd.epm.epbs.common.cache.AbstractLocalMemoryCache;
import kd.epm.epbs.common.enums.CacheTypeEnum;

public class ReportSchemeLocalMemoryCache extends AbstractLocalMemoryCache {

    private final static CacheConfigInfo cacheConfig = new CacheConfigInfo();

    static {
        cacheConfig.setTimeout(86400);
        cacheConfig.setMaxItemSize(100);
    }

    public ReportSchemeLocalMemoryCache() {
        super(CacheFactory.getCommonCacheFactory()
        .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "emr_$reportSchemeCache", cacheConfig));
    }

    @Override
    public CacheTypeEnum getCacheType() {
        return CacheTypeEnum.CustomCache;
    }
}
