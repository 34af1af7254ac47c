// Stand-in for the host platform: what triggered a rule run (rule log type).
package kd.epm.epbs.common.enums;

public enum RuleLogTypeEnum {
    TEMPLATE("1"),
    TASK("2"),
    MERGE("3"),
    MANUAL("4");

    private final String value;

    RuleLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static RuleLogTypeEnum getEnumFromValue(String value) {
        for (RuleLogTypeEnum e : values()) {
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
