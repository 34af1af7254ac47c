/*
 * Lists node execution states under string codes 1 to 5, each with a localized label; getByType
 * turns a stored code back into a constant, and the is-methods classify a state.
 */
package kd.epm.emr.business.rules.ruletask.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum RuleTaskNodeStatusEnum {

    READY("1", new MultiLangEnumBridge("准备就绪", "RuleTaskNodeStatusEnum_1", "epm-emr-business")),
    RUNNING("2", new MultiLangEnumBridge("执行中", "RuleTaskNodeStatusEnum_2", "epm-emr-business")),
    SUCCESS("3", new MultiLangEnumBridge("执行成功", "RuleTaskNodeStatusEnum_3", "epm-emr-business")),
    FAIL("4", new MultiLangEnumBridge("执行失败", "RuleTaskNodeStatusEnum_4", "epm-emr-business")),
    ABORT("5", new MultiLangEnumBridge("终止", "RuleTaskNodeStatusEnum_5", "epm-emr-business"));

    private final String type;
    private final MultiLangEnumBridge desc;

    RuleTaskNodeStatusEnum(String type,MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * Loads the label through the bridge on every call rather than caching it.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public static RuleTaskNodeStatusEnum getByType(String type) {
        for (RuleTaskNodeStatusEnum ruleTaskNodeTypeEnum : RuleTaskNodeStatusEnum.values()) {
            if (ruleTaskNodeTypeEnum.getType().equals(type)) {
                return ruleTaskNodeTypeEnum;
            }
        }
        // Unknown or null codes yield null rather than an exception, so the result must be checked
        // before calling the is-methods on it.
        return null;
    }

    public boolean isReady(){
        return this.equals(READY);
    }

    public boolean isRunning(){
        return this.equals(RUNNING);
    }

    /**
     * Only SUCCESS and FAIL count as finished; ABORT is reported by isAborted alone, and READY and
     * RUNNING by their own checks.
     */
    public boolean isFinished(){
        return this.equals(SUCCESS) || this.equals(FAIL);
    }

    public boolean isAborted(){
        return this.equals(ABORT);
    }
}
