// Stand-in for the host platform: the fixed measure fields of a fact table.
package kd.epm.epbs.common.enums.model;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY", "Money");

    private final String field;
    private final String name;

    FacTabFieldDefEnum(String field, String name) {
        this.field = field;
        this.name = name;
    }

    public String getField() {
        return field;
    }

    public String getName() {
        return name;
    }

    /** A measure's source measure (where its value came from) is named measure + "_src". */
    public static boolean isSourceMeasure(String measure) {
        return measure != null && measure.endsWith("_src");
    }

    public static String getSourceMeasureName(String measure) {
        return measure == null ? null : measure + "_src";
    }
}
