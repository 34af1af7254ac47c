/*
 * Loads multidimensional data into a sheet's data areas and keeps each area's automatically
 * floating row state in the page cache between requests. `reflesh` builds a new handler, queries
 * every value for the given area and writes it into the sheet. `clearMDAutoFloatVal` serializes
 * and GZip-compresses each area's float state under a key built by `getPageCacheKey`, then empties
 * that state in the area. `resetAutoFloatVal` reads the same keys and loads the values back into
 * the areas. When `tabInfo` is present, every key written or removed is also reported to it.
 */
package kd.epm.emr.business.report.impl;

import java.util.Map;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.report.model.AutoFloatResultInfo;
import kd.epm.emr.business.report.service.IMDDataHandlerService;
import kd.epm.emr.business.report.service.IReportDataRefreshService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 刷新逻辑的底层数据加载接口
 */

public class ReportDataRefreshServiceImpl implements IReportDataRefreshService {
    /**
     * Passed to every handler built by `getMDDataHandler`; `tabInfo` may be null, in which case
     * cache keys are not tracked.
     */
    private boolean isNeedSaveFloatVal = false;
    private ReportTabInfo tabInfo;

    public ReportDataRefreshServiceImpl(boolean isNeedSaveFloatVal, ReportTabInfo tabInfo) {
        this.isNeedSaveFloatVal = isNeedSaveFloatVal;
        this.tabInfo = tabInfo;
    }

    @Override
    public void reflesh(ISheetManager sm, IDataAreaSetting multiAreaSetting, ReportContext context) {
        IMDDataHandlerService handler = getMDDataHandler(context);
        Map<String, Map<String, Object>> result = handler.query(sm, multiAreaSetting);
        handler.updateCellValues(sm, multiAreaSetting == null ? null : new RangeModel(multiAreaSetting.getAreaRange()), result, false);
    }

    @Override
    public IMDDataHandlerService getMDDataHandler(ReportContext context) {
        // A new handler is built on every call, so nothing queried by one refresh is reused by the
        // next.
        return new MDDataHandlerServiceImpl(context, isNeedSaveFloatVal);
    }


    @Override
    public void clearMDAutoFloatVal(ISheetManager sm, IPageCache pageCache) {
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {
            clearMDAutoFloatVal(dsa, pageCache);
        }
    }

    /**
     * Saves one area's float state under its cache key. List-mode areas save the set of auto-float
     * data ids; other relation areas save the multi-metric map; plain areas save the deleted float
     * values.
     */
    public void clearMDAutoFloatVal(IDataAreaSetting dsa, IPageCache pageCache) {

        // 是报表查询类型的数据区域，直接忽略，不需要保存自动成员变化值信息
        if (dsa.isQueryArea4Report()) {
            return;
        }

        final String cacheKey = getPageCacheKey(dsa.getAreaRangeId(), pageCache, dsa.isRelation());
        String cacheVal = null;

        // In list mode only the id set is cleared, and only when it is non-empty;
        // `clearHistoryFloatData` is not called on this path.
        if (dsa.isRelationListMode()) {
            if(CollectionUtils.isNotEmpty(dsa.getRelationAreaInfo().getAutoFloatDataIds())){
                cacheVal = ObjectSerialUtil.compress4GZip(ObjectSerialUtil
                        .toByteSerialized(dsa.getRelationAreaInfo().getAutoFloatDataIds()));
                dsa.getRelationAreaInfo().getAutoFloatDataIds().clear();
            }
        } else {
            if(dsa.isRelation()){
                if(MapUtils.isNotEmpty(dsa.getMultiMetricFloatValMap())){
                    cacheVal = ObjectSerialUtil.compress4GZip(ObjectSerialUtil
                            .toByteSerialized(dsa.getMultiMetricFloatValMap()));
                }
            } else {
                if (MapUtils.isNotEmpty(dsa.getDelFloatValues())) {
                    cacheVal = ObjectSerialUtil.compress4GZip(ObjectSerialUtil
                            .toByteSerialized(dsa.getDelFloatValues()));
                }
            }
            // Runs for every non-list area after its state has been copied, whether or not there
            // was anything to save.
            dsa.clearHistoryFloatData();
        }
        // An empty value removes the old entry so that `resetAutoFloatVal` cannot restore stale
        // rows, and `isAdd` false tells `tabInfo` to drop the key.
        boolean isAdd = true;
        if (StringUtils.isNotBlank(cacheVal)) {
            pageCache.put(cacheKey, cacheVal);
        } else {
            pageCache.remove(cacheKey);
            isAdd = false;
        }
        this.updatePageCacheKey(cacheKey, isAdd);
    }

    private void updatePageCacheKey(String key, boolean isAdd) {
        if (tabInfo != null) {
            this.tabInfo.updatePageCacheKey(key, isAdd);
        }
    }

    @Override
    public void resetAutoFloatVal(ISheetManager sm, IPageCache pageCache) {
        for (IDataAreaSetting dsa : sm.getAreaRanges()) {

            // 报表区域不用设置自动变化行
            if (dsa.isQueryArea4Report()) {
                continue;
            }

            // Both branches produce the key that `clearMDAutoFloatVal` writes. For example, a
            // relation area "A1" with no selected tab gives "tab|AUTOFLOAT_RESULTINFO|A1|id".
            final String cacheKey = dsa.isRelation() ? getPageCacheKey(dsa.getAreaRangeId(), pageCache, dsa.isRelation()) : getPageCacheKey(dsa.getAreaRangeId(), pageCache, false);
            String s = pageCache.get(cacheKey);
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (dsa.isRelationListMode()) {
                // The result-info entry uses the id key with a "ResultInfo" suffix and is
                // deserialized without GZip decompression, unlike the id set above; this class
                // never writes that entry.
                dsa.getRelationAreaInfo().setAutoFloatDataIds((Set) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.uncompress4GZip(s)));
                // 缓存真实的自动变化行记录
                // 重新加载自动变化行到，展示该变化行记录
                s = pageCache.get(getPageCacheKey(dsa.getAreaRangeId(), pageCache, true, true));
                if (StringUtils.isNotEmpty(s)) {
                    dsa.getRelationAreaInfo().setAutoFloatResultInfo((AutoFloatResultInfo) ObjectSerialUtil.deSerializedBytes(s));
                }
            } else {
                // 关联取数自动变化行,加载页面内容后重新设置缓存里面的自动变化行记录数据
                if (FloatTypeEnum.NONE != dsa.getFloatOnWhere() && FloatTypeEnum.ROWCOL != dsa.getFloatOnWhere()) {
                    if (dsa.isRelation()) {
                        dsa.setMultiMetricFloatValMap((Map) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.uncompress4GZip(s)));
                    } else {
                        dsa.setDelFloatValues((Map) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.uncompress4GZip(s)));
                    }

                }
            }
        }
    }

    /**
     * 获取指定区域的自动变化行的缓存
     */
    public static String getPageCacheKey(String areaId, IPageCache pageCache, boolean isUseId){
        // The key is made of the selected tab, a fixed marker, the area id and "id" or "obj". For
        // example, tab "t2", area "R1" and isUseId false give "t2|AUTOFLOAT_RESULTINFO|R1|obj".
        String key = "AUTOFLOAT_RESULTINFO";
        String tabKey = (String)pageCache.get("tabkey_selected");
        if(StringUtils.isEmpty(tabKey))
            tabKey = "tab";
        return String.join("|", tabKey, key, areaId, isUseId ? "id" : "obj");
    }

    /**
     * The suffix is appended with no separator, for example
     * "tab|AUTOFLOAT_RESULTINFO|R1|idResultInfo".
     */
    public static String getPageCacheKey(String areaId, IPageCache pageCache, boolean isUseId, boolean isResultInfo){
        return isResultInfo ?
                getPageCacheKey(areaId, pageCache, isUseId) + "ResultInfo" :
                getPageCacheKey(areaId, pageCache, isUseId);
    }
}
