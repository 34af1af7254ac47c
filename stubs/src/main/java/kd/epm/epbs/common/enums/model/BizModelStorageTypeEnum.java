// Stand-in for the host platform: storage type of a business model field.
package kd.epm.epbs.common.enums.model;

public enum BizModelStorageTypeEnum {
    STORED("1"), DYNAMIC_CALC("2");

    private final String value;

    BizModelStorageTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
