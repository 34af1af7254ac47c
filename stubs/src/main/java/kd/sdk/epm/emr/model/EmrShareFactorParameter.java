// Stand-in for the host platform: SDK request: write share factors.
package kd.sdk.epm.emr.model;

import java.io.Serializable;
import java.util.List;

public class EmrShareFactorParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String modelNumber;
    private String domainNumber;
    private String bizModelNumber;
    private String number;
    private String name;
    private String valueType;
    private Integer maxCount;
    private String writeMode;
    private List<String> dimFieldNumbers;
    private List<EmrShareFactorRow> factorRows;

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getDomainNumber() {
        return domainNumber;
    }

    public void setDomainNumber(String domainNumber) {
        this.domainNumber = domainNumber;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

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

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Integer getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    public String getWriteMode() {
        return writeMode;
    }

    public void setWriteMode(String writeMode) {
        this.writeMode = writeMode;
    }

    public List<String> getDimFieldNumbers() {
        return dimFieldNumbers;
    }

    public void setDimFieldNumbers(List<String> dimFieldNumbers) {
        this.dimFieldNumbers = dimFieldNumbers;
    }

    public List<EmrShareFactorRow> getFactorRows() {
        return factorRows;
    }

    public void setFactorRows(List<EmrShareFactorRow> factorRows) {
        this.factorRows = factorRows;
    }

}
