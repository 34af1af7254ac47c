/*
 * Maps each amortization method to the string code stored for it.
 */
package kd.epm.emr.business.enums;

/**
 * 摊销方式: average split or custom ratios (emr_sharefactor_entity.amortizemethod).
 */
public enum ShareFactorAmortizeMethodEnum {
    /** 平均摊销 */
    AVERAGE("0"),
    /** 自定义比例 */
    CUSTOM("1");

    /**
     * Stored code; no lookup from a code back to its constant is defined here.
     */
    private final String code;

    ShareFactorAmortizeMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
