// Stand-in for the host platform: trace description of a report save (the report scheme).
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

public class ReportTraceDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long rptSchemeId;

    public ReportTraceDesc() {
    }

    public ReportTraceDesc(Long rptSchemeId) {
        this.rptSchemeId = rptSchemeId;
    }

    public Long getRptSchemeId() {
        return rptSchemeId;
    }

    public void setRptSchemeId(Long rptSchemeId) {
        this.rptSchemeId = rptSchemeId;
    }
}
