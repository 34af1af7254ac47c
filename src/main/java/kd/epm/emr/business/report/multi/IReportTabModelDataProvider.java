/*
 * Supplies a newly built ReportTabModel for a tab and binds it to the given page cache.
 */
package kd.epm.emr.business.report.multi;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;

public interface IReportTabModelDataProvider {

    ReportTabModel query4Cache(ReportTabInfo t, IPageCache cache);

}
