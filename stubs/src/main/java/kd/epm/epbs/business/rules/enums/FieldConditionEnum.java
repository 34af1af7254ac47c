// Stand-in for the host platform: field condition operators of rule scopes, with their filter operator text.
package kd.epm.epbs.business.rules.enums;

public enum FieldConditionEnum {
    EQUAL("="), NOT_EQUAL("!="), GREATER(">"), GREATER_EQUAL(">="), LESS("<"), LESS_EQUAL("<="),
    IN("in"), NOT_IN("not in"), LIKE("like"), NOT_LIKE("not like"), IS_NULL("is null"), IS_NOT_NULL("is not null");

    private final String condition;

    FieldConditionEnum(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    /** By name or operator text, case-insensitive; unknown codes throw. */
    public static FieldConditionEnum getEnumFromCode(String code) {
        FieldConditionEnum e = getEnumFromCodeOrNull(code);
        if (e == null) {
            throw new IllegalArgumentException("unknown condition: " + code);
        }
        return e;
    }

    public static FieldConditionEnum getEnumFromCodeOrNull(String code) {
        if (code == null) {
            return null;
        }
        String c = code.trim();
        for (FieldConditionEnum e : values()) {
            if (e.name().equalsIgnoreCase(c) || e.condition.equalsIgnoreCase(c)) {
                return e;
            }
        }
        return null;
    }
}
