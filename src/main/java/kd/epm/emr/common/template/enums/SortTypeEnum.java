/*
 * Each sort kind has an int value from 0 to 3 for storage; getEnumByVal finds the constant again
 * by linear search.
 */
package kd.epm.emr.common.template.enums;

/** What floating rows are sorted by. */
public enum SortTypeEnum {
    DATA(0),
    DIMENSION(1),
    FIELD(2),
    PROPERTY(3);

    private final int val;

    SortTypeEnum(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /** The constant with this value, or null. */
    public static SortTypeEnum getEnumByVal(int val) {
        for (SortTypeEnum e : values()) {
            // Values outside 0 to 3 give null, so callers must handle a missing sort kind.
            if (e.val == val) {
                return e;
            }
        }
        return null;
    }
}
