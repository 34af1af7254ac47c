// Stand-in for the host platform: trace description of a data adjustment bill (number and name).
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;

public class DataAdjustTraceDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billNo;
    private String billName;

    public DataAdjustTraceDesc() {
    }

    public DataAdjustTraceDesc(String billNo, String billName) {
        this.billNo = billNo;
        this.billName = billName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }
}
