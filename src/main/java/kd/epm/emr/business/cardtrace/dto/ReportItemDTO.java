/*
 * Mutable row of a report list that pairs the report and scheme identities with who acted and
 * when, all as strings.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;

public class ReportItemDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number and name are set separately; nothing keeps them in step.
     */
    private String reportNumber;
    private String reportName;
    private String schemeNumber;
    private String schemeName;
    /**
     * Plain text; this class holds no user id.
     */
    private String opUser;
    /**
     * A String, not a date type, so sorting on it compares text and depends on the format the
     * setter received.
     */
    private String opTime;

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getOpUser() {
        return opUser;
    }

    public void setOpUser(String opUser) {
        this.opUser = opUser;
    }

    public String getOpTime() {
        return opTime;
    }

    public void setOpTime(String opTime) {
        this.opTime = opTime;
    }
}
