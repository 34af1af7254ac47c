// Stand-in for the host platform: when a rule runs for a template ("executetype").
package kd.epm.epbs.common.enums;

public enum RuleExecuteTypeEnum {
    SAVE("1"),
    MANUAL("2");

    private final String value;

    RuleExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
