/*
 * Maps the visibility setting of an adjustment scheme to its stored code, and back.
 */
package kd.epm.emr.common.dataadjust.enums;

/**
 * Who sees the bills of a data adjustment scheme: everyone, or only their creator.
 */
public enum DataAdjustVisibleControlEnum {

    ALL_VISIBLE("0"), ONLY_SELF("1");

    private final String value;

    DataAdjustVisibleControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The setting of a stored value; ALL_VISIBLE when unknown.
     */
    public static DataAdjustVisibleControlEnum getByValue(String value) {
        // A null value matches nothing, because the comparison is e.value.equals(value), so null
        // also falls back to the default.
        for (DataAdjustVisibleControlEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return ALL_VISIBLE;
    }
}
