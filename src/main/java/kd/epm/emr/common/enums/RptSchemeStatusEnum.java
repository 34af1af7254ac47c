/*
 * Pairs each report scheme status with its one-letter stored value and localized name, and
 * resolves a stored value back to a status.
 */
package kd.epm.emr.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Status of a report scheme.
 */
public enum RptSchemeStatusEnum {

    PLAN("A", new MultiLangEnumBridge("计划", "RptSchemeStatusEnum_A", "epm-emr-common")),
    ENABLE("B", new MultiLangEnumBridge("启用", "RptSchemeStatusEnum_B", "epm-emr-common")),
    CLOSE("C", new MultiLangEnumBridge("关闭", "RptSchemeStatusEnum_C", "epm-emr-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    RptSchemeStatusEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Unlike the lookups here that fall back to a default, an unknown or null value returns null,
     * so the caller must handle a missing status.
     */
    public static RptSchemeStatusEnum getByValue(String value) {
        for (RptSchemeStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
