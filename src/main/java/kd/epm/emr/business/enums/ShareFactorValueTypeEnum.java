/*
 * Maps the number and percent value types of a factor to their stored string codes.
 */
package kd.epm.emr.business.enums;

/**
 * 因子数值类型: plain numbers or percentages (valuetype).
 */
public enum ShareFactorValueTypeEnum {
    /** 数值 */
    NUMBER("0"),
    /** 百分比 */
    PERCENT("1");

    /**
     * The code persisted for this type.
     */
    private final String code;

    ShareFactorValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
