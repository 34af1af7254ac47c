/*
 * Pairs each progress status with the single-digit code stored in progress records; getCode
 * returns that code.
 */
package kd.epm.emr.common.allinone.enums;

/**
 * Status of a merge progress record.
 */
public enum ProgressStatusEnum {

    PROCESSING("0"), TERMING("1"), TERMINATION("2"), FAIL("3"), SUCCESS("4"), SKIP("5");

    private final String code;

    ProgressStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
