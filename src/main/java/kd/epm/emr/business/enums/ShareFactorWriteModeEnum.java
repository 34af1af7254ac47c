/*
 * Maps the append and overwrite write modes to stored string codes and resolves a code back to its
 * constant.
 */
package kd.epm.emr.business.enums;

/**
 * 因子同步写入方式: append the rows to the stored factor data or replace it.
 */
public enum ShareFactorWriteModeEnum {
    /** 增量写入 */
    APPEND("0"),
    /** 覆盖写入 */
    OVERWRITE("1");

    private final String code;

    ShareFactorWriteModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static ShareFactorWriteModeEnum getEnumFromCode(String code) {
        // Linear scan of the two constants; equals is called on the constant's own code, so a null
        // argument cannot throw. For example "1" gives OVERWRITE and "2" gives null.
        for (ShareFactorWriteModeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
