/*
 * Two source kinds, stored as 1 for SYSTEM and 2 for CUSTOM.
 */
package kd.epm.emr.business.rules.ruletask.enums;

public enum  RuleTaskSourceEnum {

    SYSTEM("1"),
    CUSTOM("2");


    private String value;

    RuleTaskSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
