// Stand-in for the host platform: SDK request: create a data adjustment bill.
package kd.sdk.epm.emr.model;

import java.util.List;
import java.util.Map;

public class EmrAdjBillParameter extends EmrBaseParameter {
    private static final long serialVersionUID = 1L;
    private String schemeNumber;
    private String billName;
    private String description;
    private String operType;
    private Map<String, String> billBelongs;
    private List<Map<String, String>> adjDataList;

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public Map<String, String> getBillBelongs() {
        return billBelongs;
    }

    public void setBillBelongs(Map<String, String> billBelongs) {
        this.billBelongs = billBelongs;
    }

    public List<Map<String, String>> getAdjDataList() {
        return adjDataList;
    }

    public void setAdjDataList(List<Map<String, String>> adjDataList) {
        this.adjDataList = adjDataList;
    }

}
