/*
 * Pairs the two rule-running merge steps with their stored value and localized name.
 */
package kd.epm.emr.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Merge steps that run rule tasks; the value matches the rule task's merge type.
 */
public enum MergeRuleTypeEnum {

    /**
     * These values differ from MergeTaskTypeEnum, where CALCULATE is "2" and CONVERT is "3", so
     * the two code sets must not be mixed.
     */
    CALCULATE("1", new MultiLangEnumBridge("合并计算", "MergeRuleTypeEnum_1", "epm-emr-common")),
    CONVERT("2", new MultiLangEnumBridge("折算", "MergeRuleTypeEnum_2", "epm-emr-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MergeRuleTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
