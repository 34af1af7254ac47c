/*
 * Three member-range types with the string codes "1" to "3", plus a reverse lookup.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum MemberRangeTypeEnum {

    INBOUND("1"),
    OUTBOUND("2"),
    DETAIL("3");

    private final String type;

    MemberRangeTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns null for an unknown code. A null argument also gives null, since equals against null
     * is false.
     */
    public static MemberRangeTypeEnum getEnumByType(String type) {
        for (MemberRangeTypeEnum value : values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }
}
