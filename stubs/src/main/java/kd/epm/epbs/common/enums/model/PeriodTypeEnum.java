// Stand-in for the host platform: period structure types of a period view.
package kd.epm.epbs.common.enums.model;

public enum PeriodTypeEnum {
    MONTH("1"), QUARTER("2"), HALF_YEAR("3");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
