/*
 * Maps relation codes 1 and 2 to YES and NO; getByType returns null for any other code, including
 * null, because equals on a non-null code never matches null.
 */
package kd.epm.emr.business.rules.ruletask.enums;

public enum RuleTaskNodeRelationEnum {

    YES("1"),
    NO("2");

    private final String type;

    RuleTaskNodeRelationEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static RuleTaskNodeRelationEnum getByType(String type) {
        for (RuleTaskNodeRelationEnum ruleTaskNodeTypeEnum : RuleTaskNodeRelationEnum.values()) {
            if (ruleTaskNodeTypeEnum.getType().equals(type)) {
                return ruleTaskNodeTypeEnum;
            }
        }
        return null;
   }
}
