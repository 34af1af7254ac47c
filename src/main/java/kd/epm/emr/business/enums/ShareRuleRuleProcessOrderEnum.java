/*
 * Gives the two processing orders relative to logic execution codes "0" and "1" with localized
 * labels. toString returns the code, and getValue hands out the bridge itself rather than resolved
 * text.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareRuleRuleProcessOrderEnum {
    /**
     * 逻辑执行前
     */
    BEFORE_LOGIC("0", new MultiLangEnumBridge("逻辑执行前", "ShareRuleRuleProcessOrderEnum_1", "epm-emr-business")),
    /**
     * 逻辑执行后
     */
    AFTER_LOGIC("1", new MultiLangEnumBridge("逻辑执行后", "ShareRuleRuleProcessOrderEnum_2", "epm-emr-business")),
    /**
     * The lone semicolon ends the constant list, so new constants go above it.
     */
    ;

    private final String code;

    ShareRuleRuleProcessOrderEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    /**
     * Declared after the constructor but still final, and assigned once there.
     */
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
