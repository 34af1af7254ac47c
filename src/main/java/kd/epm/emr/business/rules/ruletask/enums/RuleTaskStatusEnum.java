/*
 * Holds the enabled state under code 1 and the disabled state under 0, each with a localized
 * label; with no lookup by code, callers compare getStatus against stored values.
 */
package kd.epm.emr.business.rules.ruletask.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum RuleTaskStatusEnum {

    ENABLE("1", new MultiLangEnumBridge("启用", "RuleTaskStatusEnum_2", "epm-emr-business")),
    DISABLE("0", new MultiLangEnumBridge("禁用", "RuleTaskStatusEnum_1", "epm-emr-business"));

    private final String status;
    private final MultiLangEnumBridge desc;

    RuleTaskStatusEnum(String status, MultiLangEnumBridge desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
