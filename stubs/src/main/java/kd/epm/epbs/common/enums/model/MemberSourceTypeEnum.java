// Stand-in for the host platform: where a member comes from.
package kd.epm.epbs.common.enums.model;

public enum MemberSourceTypeEnum {
    PRESET("1");

    private final String value;

    MemberSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
