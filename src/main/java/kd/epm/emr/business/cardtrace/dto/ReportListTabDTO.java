/*
 * A tab payload that wraps a list of report items; the list starts null and is stored and returned
 * by reference.
 */
package kd.epm.emr.business.cardtrace.dto;

import java.io.Serializable;
import java.util.List;

public class ReportListTabDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ReportItemDTO> reports;

    public ReportListTabDTO() {
        super();
    }

    public List<ReportItemDTO> getReports() {
        return reports;
    }

    public void setReports(List<ReportItemDTO> reports) {
        this.reports = reports;
    }
}
