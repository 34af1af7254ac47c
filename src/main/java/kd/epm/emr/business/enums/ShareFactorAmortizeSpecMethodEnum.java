/*
 * Maps the two choices of amortization start period to their stored string codes.
 */
package kd.epm.emr.business.enums;

/**
 * 摊销起始期间: a given start period or the period after the current one (specmethod).
 */
public enum ShareFactorAmortizeSpecMethodEnum {
    /** 指定期间 */
    SPEC("0"),
    /** 下一期间 */
    NEXT("1");

    /**
     * Stored code; reading a stored value back means comparing it with getCode() of each constant.
     */
    private final String code;

    ShareFactorAmortizeSpecMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
