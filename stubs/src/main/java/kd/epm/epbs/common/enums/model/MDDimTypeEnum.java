// Stand-in for the host platform: dimension kinds of a multi-dimensional model.
package kd.epm.epbs.common.enums.model;

public enum MDDimTypeEnum {
    NORMAL("1"), MEASURE("2"), EXDEND("3");

    private final String type;

    MDDimTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
