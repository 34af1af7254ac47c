/*
 * Stores the template type as 0 or 1 and converts it back with an int overload of valueOf, which
 * sits beside the enum's own valueOf(String).
 */
package kd.epm.emr.common.template.enums;

/** Template (sheet) type, stored as its value. */
public enum TemplateTypeEnum {
    FIX(0),
    DYNAMIC(1);

    private final int value;

    TemplateTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant with this value; unknown values throw. */
    public static TemplateTypeEnum valueOf(int value) {
        for (TemplateTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // Unlike lookups that return null, this one throws IllegalArgumentException, so a bad
        // stored value stops the caller.
        throw new IllegalArgumentException("Unknown template type: " + value);
    }
}
