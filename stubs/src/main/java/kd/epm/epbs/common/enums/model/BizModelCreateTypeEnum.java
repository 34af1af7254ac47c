// Stand-in for the host platform: how a business-model field was created.
package kd.epm.epbs.common.enums.model;

public enum BizModelCreateTypeEnum {
    SELECTDIM("1"), BUSINESSDIM("2"), NEW_FIELD("3"), CONSOLIDATION("4");

    private final String value;

    BizModelCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
