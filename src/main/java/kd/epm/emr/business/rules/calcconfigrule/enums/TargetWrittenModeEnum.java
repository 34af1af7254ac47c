/*
 * Maps the stored codes for how a target value is written, overwrite or accumulate, to constants.
 */
package kd.epm.emr.business.rules.calcconfigrule.enums;

public enum TargetWrittenModeEnum {
    /**
     * 覆盖
     */
    OVERWRITE("0"),

    /**
     * 累加
     */
    ACCUMULATE("1");

    private final String value;

    TargetWrittenModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 根据value获取枚举
     *
     * @param value value
     * @return TargetWrittenModeEnum
     */
    public static TargetWrittenModeEnum getByValue(String value) {
        // The match is an equals on each constant's code, so "1" gives ACCUMULATE, while null or
        // any unknown code gives null.
        for (TargetWrittenModeEnum item : TargetWrittenModeEnum.values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
