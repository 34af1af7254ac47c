/*
 * Contract for refreshing one report data area, reaching the MD data handler for a context, and
 * clearing or resetting MD auto-float values tied to the page cache.
 */
package kd.epm.emr.business.report.service;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;

public interface IReportDataRefreshService {

    void reflesh(ISheetManager sm, IDataAreaSetting dsa, ReportContext reportContext);
    
    IMDDataHandlerService getMDDataHandler(ReportContext ctx);

    void clearMDAutoFloatVal(ISheetManager sm, IPageCache pageCache);

    void resetAutoFloatVal(ISheetManager sm, IPageCache pageCache);
}
