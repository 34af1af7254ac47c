/*
 * Lists the trigger sources of a rule task run with their stored codes; only a manual start is
 * defined.
 */
package kd.epm.emr.business.rules.ruletask.enums;

/**
 * How a rule task run was started; the code is stored in emr_rule_task_log.opname.
 */
public enum RuleTaskTriggerSourceEnum {

    MANUAL("1");

    /**
     * The code written to the log, "1" for MANUAL.
     */
    private final String value;

    RuleTaskTriggerSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
