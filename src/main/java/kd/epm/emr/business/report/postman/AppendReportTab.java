/*
 * Callback that adds a report tab described by a postman.
 */
package kd.epm.emr.business.report.postman;

public interface AppendReportTab {
    void appendReportTab(AbstractReportPostman reportPostman);
}
