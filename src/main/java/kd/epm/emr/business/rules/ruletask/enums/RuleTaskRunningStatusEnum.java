/*
 * Lists whole-task run states with string status codes and localized labels; there is no lookup by
 * code. Codes mean different states than in RuleTaskNodeStatusEnum: for example, 2 is SUCCESS here
 * but RUNNING for a node.
 */
package kd.epm.emr.business.rules.ruletask.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum RuleTaskRunningStatusEnum {
    // 1:执行中  2:执行完成 3:执行失败 4:手工终止 5:强制终止
    RUNNING("1",new MultiLangEnumBridge("执行中", "RuleTaskRunningStatusEnum_1", "epm-emr-business")),
    SUCCESS("2",new MultiLangEnumBridge("执行完成", "RuleTaskRunningStatusEnum_5", "epm-emr-business")),
    FAIL("3",new MultiLangEnumBridge("执行失败", "RuleTaskRunningStatusEnum_3", "epm-emr-business")),
    STOP("4",new MultiLangEnumBridge("手工终止", "RuleTaskRunningStatusEnum_6", "epm-emr-business")),
    FORCE_STOP("5",new MultiLangEnumBridge("强制终止", "RuleTaskRunningStatusEnum_7", "epm-emr-business"));

    private final String status;
    private final MultiLangEnumBridge desc;

    RuleTaskRunningStatusEnum(String status, MultiLangEnumBridge desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Loads the label through the bridge on every call.
     */
    public String getDesc() {
        return desc.loadKDString();
    }
}
