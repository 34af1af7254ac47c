/*
 * Gives the two share types, by share factor and by even proportion, the codes "0" and "1" with
 * localized labels. toString returns the code, and getValue returns the unresolved bridge.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareRuleShareTypeEnum {
    /**
     * 分成分摊因子
     */
    SHARE_FACTOR("0", new MultiLangEnumBridge("分成分摊因子", "ShareRuleShareTypeEnum_1", "epm-emr-business")),
    /**
     * 按平均比例
     */
    AVERAGE("1", new MultiLangEnumBridge("按平均比例", "ShareRuleShareTypeEnum_2", "epm-emr-business")),
    /**
     * Ends the constant list; add new constants above this line.
     */
    ;

    private final String code;

    ShareRuleShareTypeEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    private final MultiLangEnumBridge value;

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getValue() {
        return value;
    }
    @Override
    public String toString() {
        return code;
    }
}
