/*
 * Three data type tags, each carrying a code string identical to its constant name, read through
 * getCode.
 */
package kd.epm.emr.business.analysis.qing.base;

public enum QingDataTypeEnum {
    STRING("STRING"),
    DATE("DATE"),
    NUMBER("NUMBER");

    private String code;

    QingDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
