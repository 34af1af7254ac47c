/*
 * Maps each creation path to its stored string code; the enum has no reverse lookup, so turning a
 * stored value back into a constant means scanning values().
 */
package kd.epm.emr.common.adjust.enums;

/**
 * How an adjustment head was created; the value is stored in the head's sourcetype field.
 */
public enum AdjustHeadSourceTypeEnum {

    MANUAL("1"), COPY("2"), IMPORT("3");

    private final String value;

    AdjustHeadSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
