// Stand-in for the host platform: the measure fields of a multi-dimensional fact table, and source-measure naming.
package kd.epm.epbs.business.olap;

public enum FacTabFieldDefEnum {
    FIELD_MONEY("FMONEY", "Money");

    /** A measure's source measure (where its value came from) is named measure + this suffix. */
    private static final String SOURCE_SUFFIX = "_src";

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

    public static boolean isSourceMeasure(String measure) {
        return measure != null && measure.endsWith(SOURCE_SUFFIX);
    }

    public static String getSourceMeasureName(String measure) {
        return measure == null ? null : measure + SOURCE_SUFFIX;
    }
}
