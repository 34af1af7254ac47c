/*
 * Describes one dimension field of an exported share factor by numbers. It also gives the field's
 * position among the factor's dimension fields and its data type and length as plain values.
 */
package kd.epm.emr.common.model.transfer;

/**
 * A dimension field of an exported share factor: the business model field (bean) number, the
 * dimension number, its order, data type and length.
 */
public class ShareFactorDimFieldBean {

    private String beanNumber;
    private String dimensionNumber;
    private int seq;
    /**
     * Kept as text; no type name is checked here.
     */
    private String dataType;
    /**
     * A primitive, so a missing length reads as 0.
     */
    private int fieldLength;

    /**
     * The no-argument constructor and the setters let the bean be filled one field at a time; the
     * full constructor sets all five fields at once.
     */
    public ShareFactorDimFieldBean() {
    }

    public ShareFactorDimFieldBean(String beanNumber, String dimensionNumber, int seq, String dataType, int fieldLength) {
        this.beanNumber = beanNumber;
        this.dimensionNumber = dimensionNumber;
        this.seq = seq;
        this.dataType = dataType;
        this.fieldLength = fieldLength;
    }

    public String getBeanNumber() {
        return beanNumber;
    }

    public void setBeanNumber(String beanNumber) {
        this.beanNumber = beanNumber;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getFieldLength() {
        return fieldLength;
    }

    public void setFieldLength(int fieldLength) {
        this.fieldLength = fieldLength;
    }
}
