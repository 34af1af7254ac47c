/*
 * Maps the usage of a data area to its stored code, and back.
 */
package kd.epm.emr.common.enums;

/**
 * Use of a template data area: entering data or only showing it.
 */
public enum DataAreaUsageEnum {

    EDIT("0"), QUERY("1");

    private final String value;

    DataAreaUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The usage of a stored value; EDIT when unknown.
     */
    public static DataAreaUsageEnum getByValue(String value) {
        // Null or unrecognised codes fall back to EDIT, so an area is editable unless it is stored
        // as QUERY.
        for (DataAreaUsageEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return EDIT;
    }
}
