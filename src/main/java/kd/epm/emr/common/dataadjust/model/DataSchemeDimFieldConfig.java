/*
 * Mutable bean holding one field preset; getDimFieldValue chooses between the member pair and the
 * plain value.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;

/**
 * A field preset of a data adjustment scheme: the member (for dimension fields) or the value (for
 * other fields), and the field's data type.
 */
public class DataSchemeDimFieldConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String memberNumber;
    private String memberName;
    private Object fieldValue;
    private String dataType;

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * The preset as entered: the member number for a dimension field, else the value.
     */
    public Object getDimFieldValue() {
        // The member number wins whenever it is non-null, even if a field value is also set, and
        // with both null the result is null. An empty member number still wins, since only null is
        // tested.
        return memberNumber != null ? memberNumber : fieldValue;
    }
}
