/*
 * Splits a remembered key into a dimension number and a flag telling whether it is a report-record
 * dimension or a page dimension.
 */
package kd.epm.emr.common.report.model;

/**
 * What a remembered key stands for: a report record dimension ("Entity") or a page dimension/field
 * ("Dim#Field" or "Dim#Field#BizModel").
 */
public class ReportDimInfo {

    private final String dimNum;
    private final boolean reportRecordDim;

    private ReportDimInfo(String dimNum, boolean reportRecordDim) {
        this.dimNum = dimNum;
        this.reportRecordDim = reportRecordDim;
    }

    public static ReportDimInfo getInstance(String key) {
        if (key == null || key.indexOf('#') < 0) {
            // A key without '#' is used whole as the dimension number and counts as a record
            // dimension. A null key gives a null number and true.
            return new ReportDimInfo(key, true);
        }
        // Keeps the text before the first '#'. For example, "Account#number#BM" gives "Account"
        // and false.
        return new ReportDimInfo(key.substring(0, key.indexOf('#')), false);
    }

    public String getDimNum() {
        return dimNum;
    }

    public boolean isReportRecordDim() {
        return reportRecordDim;
    }
}
