// Stand-in for the host platform: how a member refers to another.
package kd.epm.epbs.common.enums.model;

public enum MemberRefTypeEnum {
    SHARE("1");

    private final String value;

    MemberRefTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
