/*
 * Ties each debug tab, keyed by a string value "1" to "4", to the form id used to edit that tab.
 * getEnumByValue maps a stored value back to its tab, and getType gives the same value as an int.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.util.NumberUtil;

public enum ShareRuleDebugTabEnum {

    /**
     * 来源分录
     */
    ORIGIN("1","emr_share_debugorigin"),

    /**
     * 倒冲分录
     */
    REVER("2","emr_share_debugrever"),
    /**
     * 因子分录
     */
    FACTOR("3","emr_share_debugfactor"),
    /**
     * 分摊结果
     */
    RESULT("4","emr_share_debugresult");

    private final String value;

    /**
     * The form id opened for this tab, e.g. RESULT uses "emr_share_debugresult".
     */
    private final String editFormId;

    ShareRuleDebugTabEnum(String value,String editFormId) {
        this.value = value;
        this.editFormId = editFormId;
    }

    /**
     * Uses exact string matching and returns null for an unknown or null value.
     */
    public static ShareRuleDebugTabEnum getEnumByValue(String value) {
        for ( ShareRuleDebugTabEnum myEnum : ShareRuleDebugTabEnum.values()) {
            if (myEnum.getValue().equals(value)) {
                return myEnum;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }

    public String getEditFormId() {
        return editFormId;
    }

    /**
     * Parses the value as an int, e.g. FACTOR gives 3.
     */
    public int getType() {
        return NumberUtil.toInt(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
