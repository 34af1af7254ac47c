// Stand-in for the host platform: enable status values.
package kd.epm.epbs.common.enums.status;

public enum StatusEnum {
    ENABLE("1"),
    DISABLE("0");

    private final String code;

    StatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
