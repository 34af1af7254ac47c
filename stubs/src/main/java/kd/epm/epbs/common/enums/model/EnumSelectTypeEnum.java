// Stand-in for the host platform: how enum values are picked (combo or F7).
package kd.epm.epbs.common.enums.model;

public enum EnumSelectTypeEnum {
    COMBO("0"), F7("1");

    private final String type;

    EnumSelectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
