// Stand-in for the host platform: inter-period variables of calculation rules.
package kd.epm.epbs.common.enums.rules;

public enum CrossPeriodTypeEnum {
    PRIOR_PERIOD("PriorPeriod", "上期"),
    SAME_PERIOD_LAST_YEAR("SamePeriodLastYear", "上年同期"),
    YTD("YTD", "本年累计");

    private final String value;
    private final String name;

    CrossPeriodTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static CrossPeriodTypeEnum getByValue(String value) {
        for (CrossPeriodTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
