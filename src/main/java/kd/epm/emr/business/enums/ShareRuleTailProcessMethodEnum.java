/*
 * Lists the four ways of placing the rounding remainder of a share: leave it, put it on the last
 * row, on the largest value row, or on the largest absolute value row. Each has a code from "0" to
 * "3" and a label bridge. The code-based lookup and toString make the stored code the round-trip
 * form.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareRuleTailProcessMethodEnum {

    /**
     * 不处理
     */
    NOT_HANDLE("0",
            new MultiLangEnumBridge( "不处理", "ShareRuleTailProcessMethodEnum_1", "epm-emr-business")),

    /**
     * 按最后一行
     */
    ACCORD_LAST("1",
            new MultiLangEnumBridge( "按最后一行", "ShareRuleTailProcessMethodEnum_2", "epm-emr-business")),

    /**
     * 按最大值行
     */
    ACCORD_MAX("2",
            new MultiLangEnumBridge( "按最大值行", "ShareRuleTailProcessMethodEnum_3", "epm-emr-business")),

    /**
     * 按最大绝对值行
     */
    ACCORD_ABSOLUTEMAX("3",
            new MultiLangEnumBridge( "按最大绝对值行", "ShareRuleTailProcessMethodEnum_4", "epm-emr-business")),

    ;
    private final String code;
    private final MultiLangEnumBridge value;

    ShareRuleTailProcessMethodEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getValue() {
        return value;
    }

    /**
     * Returns the code, so a constant written into text or a stored field becomes "0" to "3".
     */
    @Override
    public String toString() {
        return code;
    }
    /**
     * Does an exact string match on the code and returns null for an unknown or null code, unlike
     * lookups that fall back to a default constant.
     */
    public static ShareRuleTailProcessMethodEnum getShareRuleTailProcessMethodEnumByCode(String code) {
        for (ShareRuleTailProcessMethodEnum shareRuleTailProcessMethodEnum : ShareRuleTailProcessMethodEnum.values()) {
            if (shareRuleTailProcessMethodEnum.getCode().equals(code)) {
                return shareRuleTailProcessMethodEnum;
            }
        }
        return null;
    }
}
