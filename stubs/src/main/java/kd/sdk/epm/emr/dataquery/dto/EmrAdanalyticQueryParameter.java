// Stand-in for the host platform: SDK settings of an ad-hoc analysis page (row/column/page/hidden dimensions, values).
package kd.sdk.epm.emr.dataquery.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public class EmrAdanalyticQueryParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelNumber;
    private String bizModelNumber;
    private String displayStyle;
    private boolean hideNodata;
    private boolean filterNodataMember;
    private int pageSize;
    private int unit;
    private LinkedHashMap<String, EmrSelectItem> colMap;
    private LinkedHashMap<String, EmrSelectItem> rowMap;
    private LinkedHashMap<String, EmrSelectItem> hideMap;
    private LinkedHashMap<String, EmrSelectItem> pageMap;
    private List<String> valList;
    private int valAreaType;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public boolean isHideNodata() {
        return hideNodata;
    }

    public void setHideNodata(boolean hideNodata) {
        this.hideNodata = hideNodata;
    }

    public boolean isFilterNodataMember() {
        return filterNodataMember;
    }

    public void setFilterNodataMember(boolean filterNodataMember) {
        this.filterNodataMember = filterNodataMember;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public LinkedHashMap<String, EmrSelectItem> getColMap() {
        return colMap;
    }

    public void setColMap(LinkedHashMap<String, EmrSelectItem> colMap) {
        this.colMap = colMap;
    }

    public LinkedHashMap<String, EmrSelectItem> getRowMap() {
        return rowMap;
    }

    public void setRowMap(LinkedHashMap<String, EmrSelectItem> rowMap) {
        this.rowMap = rowMap;
    }

    public LinkedHashMap<String, EmrSelectItem> getHideMap() {
        return hideMap;
    }

    public void setHideMap(LinkedHashMap<String, EmrSelectItem> hideMap) {
        this.hideMap = hideMap;
    }

    public LinkedHashMap<String, EmrSelectItem> getPageMap() {
        return pageMap;
    }

    public void setPageMap(LinkedHashMap<String, EmrSelectItem> pageMap) {
        this.pageMap = pageMap;
    }

    public List<String> getValList() {
        return valList;
    }

    public void setValList(List<String> valList) {
        this.valList = valList;
    }

    public int getValAreaType() {
        return valAreaType;
    }

    public void setValAreaType(int valAreaType) {
        this.valAreaType = valAreaType;
    }
}
