/*
 * Maps each adjustment row mark to the string code stored with the row, and back.
 */
package kd.epm.emr.common.dataadjust.enums;

/**
 * Marks the rows of a data adjustment: entered values or adjustments.
 */
public enum DataAdjustMarkEnum {

    INPUT("0"), ADJUST("1");

    private final String value;

    DataAdjustMarkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Accepts any object and compares its toString, so the number 1 and the string "1" both give
     * ADJUST; null or an unknown value gives null.
     */
    public static DataAdjustMarkEnum getMarkByValue(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString();
        for (DataAdjustMarkEnum e : values()) {
            if (e.value.equals(s)) {
                return e;
            }
        }
        return null;
    }
}
