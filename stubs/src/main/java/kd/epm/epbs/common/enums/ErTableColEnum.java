// Stand-in for the host platform: fixed columns of business-model tables.
package kd.epm.epbs.common.enums;

public enum ErTableColEnum {
    ID("fid", "主键");

    private final String code;
    private final String desc;

    ErTableColEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
