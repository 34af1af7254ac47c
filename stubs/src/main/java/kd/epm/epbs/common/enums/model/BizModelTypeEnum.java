// Stand-in for the host platform: business model types: by domain, multi-dimension, relation.
package kd.epm.epbs.common.enums.model;

public enum BizModelTypeEnum {
    DOMAIN("1"), MUITL("2"), RELATION("3");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static BizModelTypeEnum getBizModelType(String value) {
        for (BizModelTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }

    public boolean isBizModel() {
        return this == DOMAIN;
    }
}
