/*
 * Chooses how a share is handled when every share factor value is zero: NOTEXECUTE (code "0") is
 * labelled as not running the share, and AVERAGE (code "1") as sharing evenly. toString returns
 * the code, and getName loads the localized label.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ShareFactorAllZeroValueHandleMethodEnum {
    NOTEXECUTE("0",new MultiLangEnumBridge("不执行分摊","ShareFactorAllZeroValueHandleMethodEnum_1","epm-emr-business")),
    AVERAGE("1",new MultiLangEnumBridge("平均分摊","ShareFactorAllZeroValueHandleMethodEnum_2","epm-emr-business"));
    private final String code;

    private final MultiLangEnumBridge name;

    ShareFactorAllZeroValueHandleMethodEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Unmatched or null codes default to NOTEXECUTE, so getEnumByCode("2") returns NOTEXECUTE
     * instead of null.
     */
    public static ShareFactorAllZeroValueHandleMethodEnum getEnumByCode(String code) {
        for (ShareFactorAllZeroValueHandleMethodEnum myEnum : ShareFactorAllZeroValueHandleMethodEnum.values()) {
            if (myEnum.getCode().equals(code)) {
                return myEnum;
            }
        }
        return ShareFactorAllZeroValueHandleMethodEnum.NOTEXECUTE;
    }
}
