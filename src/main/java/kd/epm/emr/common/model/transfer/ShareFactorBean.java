/*
 * Describes one exported share factor. It holds the number, name and type, and the business model,
 * domain and field it belongs to, by number. It also holds the value type, the factor data and the
 * data range as text, a maximum count, the amortization settings and the dimension fields. It only
 * holds values; nothing here checks them or links them to anything.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * An exported share factor, with its references as numbers.
 */
public class ShareFactorBean {

    private String number;
    private String name;
    private String type;
    private String bizModelNumber;
    private String domainNumber;
    private String fieldNumber;
    private String valueType;
    /**
     * Kept as opaque text; this class does not read its content.
     */
    private String factorData;
    /**
     * Kept as text and returned unparsed.
     */
    private String dataRangeJson;
    /**
     * A primitive long, so a factor without a count reads as 0.
     */
    private long maxcount;
    /**
     * Null by default, and a factor without amortization settings leaves it null.
     */
    private ShareFactorAmortizeConfig amortizeConfig;
    /**
     * Starts empty; setDimFields keeps the list it is given, null included.
     */
    private List<ShareFactorDimFieldBean> dimFields = new ArrayList<>();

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizModelNumber() {
        return bizModelNumber;
    }

    public void setBizModelNumber(String bizModelNumber) {
        this.bizModelNumber = bizModelNumber;
    }

    public String getDomainNumber() {
        return domainNumber;
    }

    public void setDomainNumber(String domainNumber) {
        this.domainNumber = domainNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getFactorData() {
        return factorData;
    }

    public void setFactorData(String factorData) {
        this.factorData = factorData;
    }

    public String getDataRangeJson() {
        return dataRangeJson;
    }

    public void setDataRangeJson(String dataRangeJson) {
        this.dataRangeJson = dataRangeJson;
    }

    public long getMaxcount() {
        return maxcount;
    }

    public void setMaxcount(long maxcount) {
        this.maxcount = maxcount;
    }

    public ShareFactorAmortizeConfig getAmortizeConfig() {
        return amortizeConfig;
    }

    public void setAmortizeConfig(ShareFactorAmortizeConfig amortizeConfig) {
        this.amortizeConfig = amortizeConfig;
    }

    public List<ShareFactorDimFieldBean> getDimFields() {
        return dimFields;
    }

    public void setDimFields(List<ShareFactorDimFieldBean> dimFields) {
        this.dimFields = dimFields;
    }
}
