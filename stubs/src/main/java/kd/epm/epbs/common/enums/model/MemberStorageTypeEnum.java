// Stand-in for the host platform: member storage types.
package kd.epm.epbs.common.enums.model;

public enum MemberStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2");

    private final String value;

    MemberStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
