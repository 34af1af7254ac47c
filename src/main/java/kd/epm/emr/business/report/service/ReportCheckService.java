/*
 * Decides once per page cache whether a report opened from a query may open, rejecting it when a
 * data area uses a year or period variable without a matching filter page dimension. The
 * constructor takes the year and period dimension numbers from the report context.
 * checkBeforeOpenReport scans the sheet's area ranges and stores the verdict as "true" or "false"
 * under a key built by PagingService. getCheckResult reads that stored verdict back, so later
 * opens skip the scan.
 */
package kd.epm.emr.business.report.service;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;

public class ReportCheckService {
    private IPageCache pageCache;
    private String yearDim, periodDim;
    public static final String BEFORE_CHECK_REPORT_RERSULT = "b_c_r_r";

    public ReportCheckService(IPageCache pageCache, ReportContext ctx) {
        this.pageCache = pageCache;
        this.yearDim = ctx.getYearDimNum();
        this.periodDim = ctx.getPeriodDimNum();
    }

    public void checkBeforeOpenReport(ISheetManager sm, boolean isFromQuery) {
        if (!isFromQuery) {
            return;
        }
        // Null means no verdict is cached yet. The scan starts from true, and the first area
        // lacking a filter page entry for its year or period variable sets it false and ends the
        // loop.
        AtomicBoolean result = getCheckResult();
        if (null == result) {
            result = new AtomicBoolean(true);
            for (IDataAreaSetting dsa : sm.getAreaRanges()) {
                if (dsa.hasVarForReport(yearDim)) {
                    if (!dsa.getPagemembentry().stream()
                            .anyMatch(p -> p.isFilterDim() && p.getDimension().getNumber().equals(yearDim))) {
                        result.set(false);
                        break;
                    }
                }
                if (dsa.hasVarForReport(periodDim)) {
                    if (!dsa.getPagemembentry().stream()
                            .anyMatch(p -> p.isFilterDim() && p.getDimension().getNumber().equals(periodDim))) {
                        result.set(false);
                        break;
                    }
                }
            }
            // A false verdict is cached too, so later opens from a query throw at once.
            pageCache.put(PagingService.getUniqueKey(pageCache, BEFORE_CHECK_REPORT_RERSULT),
                    String.valueOf(result.get()));
        }
        if (!result.get()) {
            throw new KDBizException(ResManager.loadKDString("无财年期间维度成员传参，不支持打开含有无联动维的财年期间变量的报表。",
                    "ReportCheckService_0", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * Returns null when nothing is stored under the key. Any stored text other than "true"
     * (ignoring case) parses to false.
     */
    public AtomicBoolean getCheckResult() {
        AtomicBoolean result = null;
        String uniqueKey = PagingService.getUniqueKey(pageCache, BEFORE_CHECK_REPORT_RERSULT);
        if (null != pageCache.get(uniqueKey)) {
            result = new AtomicBoolean(Boolean.parseBoolean(pageCache.get(uniqueKey)));
        }
        return result;
    }

}
