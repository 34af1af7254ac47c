/*
 * Keeps paging state for the relation-list data areas of a report, stored per tab in the form's
 * page cache as one serialized MultiAreaPageResult. adjustAreaPageResult takes a query response
 * and creates or refreshes that area's AreaPageResult from the response pager. On a first load of
 * a large result, it also trims the response to a single page. getMultiAreaPageResult and
 * cacheMultiAreaPageResult read and write the whole multi-area state under a tab-based key.
 * Changes made to a read copy persist only after cacheMultiAreaPageResult is called.
 * updatePageControl pushes one area's paging values onto the form's pager fields and labels.
 */
package kd.epm.emr.business.report.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class PagingService {

    /**
     * Suffix that is joined to a tab key to form the page-cache key of the multi-area paging
     * state.
     */
    public static final String REPORT_MULTI_AREA_PAGERESULT = "r_m_a_PageResult";


    /**
     * 填充分页所需要的结果集合， 并且根据条件决定是否额外添加缓存数据
     */
    public static BizDataModelResponse adjustAreaPageResult(BizDataModelResponse response, IDataAreaSetting dsa, MultiAreaPageResult mAPageResult) {
        // With no pager, the values fall back to total 0, size 0 and page 1.
        EPDMDataResponse.Pager pager = response.getPager();
        AreaPageResult areaPageResult = mAPageResult.getAreaPageResult(dsa.getAreaRangeId());

        int total, pageSize, page;
        total = pager != null ? pager.getTotal() : 0;
        pageSize = pager != null ? pager.getSize() : 0;
        page = pager != null ? pager.getPage() : 1;
        boolean isNeedFilter = false;
        // Trimming happens only when no paging state exists yet for the whole report or for this
        // area, and the total exceeds the configured single-page size. For example, a total of 350
        // with a threshold of 200 on first load gives page size 100, page 1, and a response cut to
        // its first page.
        if ((mAPageResult.isNotExit() || areaPageResult == null || areaPageResult.isNotExit())
                && total > ReportParmProvider.getEMR001VO().getSinglePageSize()) {
            //第一次进入的时候， 多区域分页没有准备好， 准备一下， 同时过滤掉超过一页的数据， 以减少数据量
            pageSize = 100;
            page = 1;
            isNeedFilter = true;

        }
        if (areaPageResult == null) {
            // A new result is always given page 1 here, not the pager's page.
            areaPageResult = new AreaPageResult(pageSize, total, 1, dsa.getAreaRangeId());
            mAPageResult.addAreaPageResultMap(dsa.getAreaRangeId(), areaPageResult);
        } else {
            // 确保数据的最新
            areaPageResult.updateProperty(pageSize, total, page);
        }

        areaPageResult.setNeedCacheData(true);// 控制后续不会重置cells数据

        if (isNeedFilter) {
            // Empty responses are returned untouched, because there are no rows to slice.
            if (!BizDataQueryUtil.isEmpty(response)) {
                response = filterRdResultSetByPage(areaPageResult, response);
            }
        }
        return response;
    }

    /**
     * Builds a new 200/SUCCESS response that reuses the source pager object and rewrites its page,
     * size and last page. With a total of 250 and a page size of 100, last becomes ceil(2.5) = 3.
     * A null source gives a response with no pager and no data.
     */
    public static BizDataModelResponse filterRdResultSetByPage (AreaPageResult areaPageResult, BizDataModelResponse allResultSet) {
        BizDataModelResponse rdResultSet = new BizDataModelResponse(200, "SUCCESS");

        if (allResultSet != null) {
            EPDMDataResponse.Pager pager = allResultSet.getPager();
            if (pager != null ) {
                pager.setPage(areaPageResult.getCurrentPage());
                pager.setSize(areaPageResult.getPageSize());
                pager.setLast((int)Math.ceil((double) pager.getTotal()/ areaPageResult.getPageSize()));
            }
            rdResultSet.setPager(pager);
            rdResultSet.setSession(allResultSet.getSession());

            // The pager size was just overwritten, so max equals the area's page size. The copied
            // slice is rows [max(0,start), min(pageSize, start+pageSize)); a start of 0 with size
            // 100 copies rows 0 to 99.
            int max = allResultSet.getPager().getSize();
            BizResultDataSet ds = (BizResultDataSet) allResultSet.getData();
            // A start index of -1 leaves the data unset, so the response carries only the pager
            // and session.
            if (areaPageResult.getStartIndex() != -1 && ds != null&& ds.hasNext()) {
                int start = Math.max(0,areaPageResult.getStartIndex());
                int end = Math.min(max, areaPageResult.getStartIndex()+areaPageResult.getPageSize());
                rdResultSet.setData(new BizResultDataSet(ds.range(start, end), ds.getRowMeta()));
            }
        }
        return rdResultSet;
    }

    /**
     * An explicit tab key is used directly; with none, the key comes from the currently selected
     * tab. Passing a null result removes the cached entry instead of storing it.
     */
    public static void cacheMultiAreaPageResult (IPageCache pageCache, MultiAreaPageResult multiAreaPageResult, String tabKey) {
        String cacheKey;
        if (tabKey == null) {
            cacheKey = getUniqueKey(pageCache, REPORT_MULTI_AREA_PAGERESULT);
        } else {
            cacheKey = String.join("|", tabKey, REPORT_MULTI_AREA_PAGERESULT);
        }
        if (multiAreaPageResult == null) {
            pageCache.remove(cacheKey);
        } else {
            pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(multiAreaPageResult));
        }
    }

    /**
     * Reads the state of the currently selected tab. When nothing is cached it returns a fresh
     * empty instance, and that instance is not stored until cacheMultiAreaPageResult is called.
     */
    public static MultiAreaPageResult getMultiAreaPageResult (IPageCache pageCache) {

        String s = pageCache.get(getUniqueKey(pageCache, REPORT_MULTI_AREA_PAGERESULT));
        MultiAreaPageResult mapr;
        if (StringUtils.isNotEmpty(s)) {
            mapr = (MultiAreaPageResult) ObjectSerialUtil.deSerializedBytes(s);
        } else {
            mapr = new MultiAreaPageResult();
        }
        return mapr;
    }

    /**
     * The current page and page size are written inside beginInit/endInit, so they are set in init
     * mode, and the two fields are then refreshed explicitly. The filter panel is hidden after
     * every update.
     */
    public static void updatePageControl (AreaPageResult pageResult, IFormView view) {
        updateLabelByKey(view, "pagecountlabel", "/ " + pageResult.getTotalPages(), true);
        view.getModel().beginInit();
        view.getModel().setValue("currentpage", pageResult.getCurrentPage());
        view.getModel().setValue("pagesize", pageResult.getPageSize());
        view.getModel().endInit();
        view.updateView("currentpage");
        view.updateView("pagesize");
        updateLabelByKey(view, "arealabel", pageResult.getAreaName(), true);
        updateLabelByKey(view, "totalrecords", ResManager.loadKDString("共%s条", "PagingService_1", "epm-emr-business", pageResult.getTotalRecords()), true);
        view.setVisible(false, "filterflexpanelap");
    }

    /**
     * val must be non-null because toString is called on it; flag decides whether the control is
     * refreshed right away.
     */
    public static void updateLabelByKey (IFormView view, String key, Object val, boolean flag) {
        Label label = view.getControl(key);
        label.setText(val.toString());
        if (flag) {
            view.updateView(key);
        }
    }

    /**
     * Copies each relation-list area's range text into its cached result as the area name. Areas
     * that have no paging result yet are skipped.
     */
    public static void updateAreaName (MultiAreaPageResult mapr, ISheetManager sm) {

        sm.getAreaRanges().forEach(m -> {
            if (m.isRelationListMode()) {
                AreaPageResult areaPageResult = mapr.getAreaPageResult(m.getAreaRangeId());
                if (areaPageResult != null) {
                    areaPageResult.setAreaName(m.getAreaRange());
                }
            }
        });

    }

    /**
     * With selected tab "t1" the key is "t1|r_m_a_PageResult"; with no selected tab it is
     * "defaulttab|r_m_a_PageResult".
     */
    public static String getUniqueKey (IPageCache pageCache, String suffix) {
        String tabKey = pageCache.get("tabkey_selected");
        if (StringUtils.isEmpty(tabKey)) {
            tabKey = "defaulttab";
        }
        return String.join("|", tabKey, suffix);
    }

    /**
     * Returns null for cells outside a relation-list area, and also when no paging result is
     * cached for that area.
     */
    public static AreaPageResult getPageResultFormCellInfo (CellInfo cellInfo, IPageCache pageCache) {
        if (cellInfo.getAreaSetting() != null && cellInfo.getAreaSetting().isRelationListMode()) {
            return getMultiAreaPageResult(pageCache).getAreaPageResult(cellInfo.getAreaId());
        }
        return null;
    }

    /**
     * Records the given area as the current float area. It skips the write when that area is
     * already recorded, which saves a reserialization.
     */
    public static void updateCurAreaPageResult (AreaPageResult areaPageResult, IPageCache pageCache) {
        if (areaPageResult == null) {
            return ;
        }
        MultiAreaPageResult multiAreaPageResult = getMultiAreaPageResult(pageCache);
        if (StringUtils.equals(multiAreaPageResult.getFloatAreaId(), areaPageResult.getAreaId())) {
            return ;
        }
        multiAreaPageResult.setFloatAreaId(areaPageResult.getAreaId());
        cacheMultiAreaPageResult(pageCache, multiAreaPageResult, null);
    }

    /**
     * Removes every cache key recorded for the tab, then empties the recorded set so the same keys
     * are not removed again later.
     */
    public static void clearPageCacheByReportTabInfo (ReportTabInfo reportTabInfo, IPageCache pageCache) {
        if (reportTabInfo != null && pageCache != null) {
            reportTabInfo.getCacheKeySet().forEach(key->pageCache.remove(key));
            reportTabInfo.getCacheKeySet().clear();
        }
    }
}
