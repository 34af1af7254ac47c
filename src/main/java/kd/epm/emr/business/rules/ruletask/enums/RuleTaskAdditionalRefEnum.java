/*
 * Maps the stored codes dimension and member to constants; getByType scans each constant and
 * compares case-sensitively, returning null for an unknown or null code.
 */
package kd.epm.emr.business.rules.ruletask.enums;

public enum RuleTaskAdditionalRefEnum {

    DIMENSION("dimension"),
    MEMBER("member");

    private final String type;

    RuleTaskAdditionalRefEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static RuleTaskAdditionalRefEnum getByType(String type) {
        for (RuleTaskAdditionalRefEnum ruleTaskNodeTypeEnum : RuleTaskAdditionalRefEnum.values()) {
            if (ruleTaskNodeTypeEnum.getType().equals(type)) {
                return ruleTaskNodeTypeEnum;
            }
        }
        return null;
    }
}
