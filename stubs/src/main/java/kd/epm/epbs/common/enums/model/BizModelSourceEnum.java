// Stand-in for the host platform: where a business model comes from.
package kd.epm.epbs.common.enums.model;

public enum BizModelSourceEnum {
    EDAH("edah");

    private final String value;

    BizModelSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
