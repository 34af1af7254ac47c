/*
 * Defines the three stored codes "0", "1" and "2" for how a negative share factor value is
 * treated, each paired with a localized label. The label is resolved through the bridge only when
 * getName is called.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareFactorNegativeValueHandleMethodEnum {

    /**
     * 按原值分摊
     */
    ORIGINAL("0", new MultiLangEnumBridge( "按原值分摊", "ShareFactorNegativeValueHandleMethodEnum_1", "epm-emr-business")),

    /**
     * 按绝对值分摊
     */
    ABSOLUTE("1", new MultiLangEnumBridge( "按绝对值分摊", "ShareFactorNegativeValueHandleMethodEnum_2", "epm-emr-business")),


    /**
     * 不参与分摊
     */
    DROPOUT("2", new MultiLangEnumBridge( "不参与分摊", "ShareFactorNegativeValueHandleMethodEnum_3", "epm-emr-business"));
    private final String code;
    private final MultiLangEnumBridge name;

    ShareFactorNegativeValueHandleMethodEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the code rather than the constant name, so String.valueOf or string concatenation
     * writes "0", "1" or "2".
     */
    @Override
    public String toString() {
        return code;
    }

    /**
     * Compares codes with exact string equality; an unknown or null code falls back to ORIGINAL
     * instead of null, e.g. "5" yields ORIGINAL.
     */
    public static ShareFactorNegativeValueHandleMethodEnum getEnumByCode(String code) {
        for (ShareFactorNegativeValueHandleMethodEnum myEnum : ShareFactorNegativeValueHandleMethodEnum.values()) {
            if (myEnum.getCode().equals(code)) {
                return myEnum;
            }
        }
        return ShareFactorNegativeValueHandleMethodEnum.ORIGINAL;
    }
}
