/*
 * Keeps report tab models and the list of open tabs in a page cache. Each tab model is stored
 * under its tab key, and the tab list is stored under one fixed key. Reading a tab model
 * deserializes its cached bytes and attaches the cache again. If nothing is cached, the data
 * provider builds the model and it is stored with a light cache. Releasing a manager removes the
 * entry for each tab it lists, then the manager entry.
 */
package kd.epm.emr.business.report.multi;

import java.util.Iterator;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ReportCacheService {

    private IPageCache cache;
    private IReportTabModelDataProvider dataProvider;

    private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

    public ReportCacheService(IPageCache cache, IReportTabModelDataProvider reportModelDataProvider) {
        this.cache = cache;
        this.dataProvider = reportModelDataProvider;
    }


    public ReportTabModel getReportTabModel(ReportTabInfo t) {
        String serial = cache.get(t.getTabKey());
        ReportTabModel ci = null;
        if (StringUtils.isNotEmpty(serial)) {
            ci = (ReportTabModel) ObjectSerialUtil.deSerializedBytes(serial);
            // The model's cache reference is transient and is null after deserialization, so it
            // must be set before any of the model's lazy getters run.
            ci.setPageCache(cache);
        } else {
            ci = queryAndCache(t);
        }
        return ci;
    }

    /**
     * Ignores any cached copy, queries the provider again and overwrites the tab's cache entry.
     */
    public ReportTabModel getReportModelByForce(ReportTabInfo t) {
        return queryAndCache(t);
    }

    public ReportTabModel queryAndCache(ReportTabInfo t) {
        ReportTabModel ci = dataProvider.query4Cache(t, cache);
        cacheReportTabModel(ci);
        return ci;
    }

    public void cacheReportTabModel(ReportTabModel item) {
        // Stores only the serialized model; its spread contents under the suffixed keys are left
        // as they are.
        item.lightCache();
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * Returns null when the manager has never been cached or has been released.
     */
    public ReportTabManager getReportTabInfoManager() {
        String serial = cache.get(KEY_TAB_MANAGER);
        if (StringUtils.isNotEmpty(serial)) {
            return (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return null;
    }


    public void releaseTabManager(ReportTabManager m) {
        for (Iterator<ReportTabInfo> it = m.iterator(); it.hasNext(); ) {
            ReportTabInfo info = it.next();
            release(info.getTabKey());
        }
        cache.remove(KEY_TAB_MANAGER);
    }

    public void release(String... cacheKeys) {
        if (cacheKeys == null) {
            return;
        }
        for (String k : cacheKeys) {
            cache.remove(k);
        }
    }
}
