// Stand-in for the host platform: how a computing job writes its result.
package kd.epm.epbs.business.rules.enums;

public enum RuleJobUpdateTypeEnum {
    INSERT("insert"), UPDATE("update");

    private final String type;

    RuleJobUpdateTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
