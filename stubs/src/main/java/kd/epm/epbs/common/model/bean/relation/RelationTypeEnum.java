// Stand-in for the host platform: what a business-model field refers to (nothing, a dimension, base data, another model).
package kd.epm.epbs.common.model.bean.relation;

public enum RelationTypeEnum {
    NOTHING("0"), DIMLIB("1"), BASICDATA("2"), MODEL("3");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
