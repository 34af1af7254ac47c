// Stand-in for the host platform: SDK: a member to add or update.
package kd.sdk.epm.emr.service.member.bean;

import java.io.Serializable;
import java.util.Map;

public class Member implements Serializable {
    private static final long serialVersionUID = 1L;
    private String number;
    private String name;
    private String parentNumber;
    private String aggPort;
    private String storageType;
    private String dataType;
    private String shortName;
    private String enumNumber;
    private String description;
    private String defCurrency;
    private String drCrDirect;
    private String entityChangeRecord;
    private String startYear;
    private Integer startMonth;
    private Integer startDay;
    private String endYear;
    private Integer endMonth;
    private Integer endDay;
    private boolean share;
    private boolean innerOrg;
    private Map<String, String> propValues;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getAggPort() {
        return aggPort;
    }

    public void setAggPort(String aggPort) {
        this.aggPort = aggPort;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getEnumNumber() {
        return enumNumber;
    }

    public void setEnumNumber(String enumNumber) {
        this.enumNumber = enumNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefCurrency() {
        return defCurrency;
    }

    public void setDefCurrency(String defCurrency) {
        this.defCurrency = defCurrency;
    }

    public String getDrCrDirect() {
        return drCrDirect;
    }

    public void setDrCrDirect(String drCrDirect) {
        this.drCrDirect = drCrDirect;
    }

    public String getEntityChangeRecord() {
        return entityChangeRecord;
    }

    public void setEntityChangeRecord(String entityChangeRecord) {
        this.entityChangeRecord = entityChangeRecord;
    }

    public String getStartYear() {
        return startYear;
    }

    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }

    public Integer getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(Integer startMonth) {
        this.startMonth = startMonth;
    }

    public Integer getStartDay() {
        return startDay;
    }

    public void setStartDay(Integer startDay) {
        this.startDay = startDay;
    }

    public String getEndYear() {
        return endYear;
    }

    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }

    public Integer getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(Integer endMonth) {
        this.endMonth = endMonth;
    }

    public Integer getEndDay() {
        return endDay;
    }

    public void setEndDay(Integer endDay) {
        this.endDay = endDay;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(boolean innerOrg) {
        this.innerOrg = innerOrg;
    }

    public Map<String, String> getPropValues() {
        return propValues;
    }

    public void setPropValues(Map<String, String> propValues) {
        this.propValues = propValues;
    }

}
