/*
 * Lists the three factor kinds, each with a numeric string code, a lowercase value string and a
 * localized label bridge. Lookup by code goes through getEnumFromCode, and getType turns the code
 * into an int for numeric comparisons.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.NumberUtil;

/**
 * 因子类型 静态/动态/摊销因子
 */
public enum ShareFactorTypeEnum {
    STATIC("0", "static",new MultiLangEnumBridge( "静态", "ShareFactorTypeEnum_1", "epm-emr-business")),
    DYNAMIC("1", "dynamic", new MultiLangEnumBridge( "动态", "ShareFactorTypeEnum_2", "epm-emr-business")),
    AMORTIZE("2", "amortize", new MultiLangEnumBridge( "摊销", "ShareFactorTypeEnum_3", "epm-emr-business"));
    private final String code;
    /**
     * A second lowercase identifier kept apart from the numeric code; toString never returns it.
     */
    private final String value;
    private final MultiLangEnumBridge bridge;

    ShareFactorTypeEnum(String code, String value, MultiLangEnumBridge bridge) {
        this.code = code;
        this.value=value;
        this.bridge = bridge;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Parses the string code with NumberUtil.toInt, e.g. AMORTIZE with code "2" gives 2.
     */
    public int getType() {
        return NumberUtil.toInt(code);
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    /**
     * Resolves the label for the current locale through the bridge, then converts that result to a
     * plain String.
     */
    public String getDisplayName(){
        return getBridge().getLocaleString() .toString();
    }
    @Override
    public String toString() {
        return code;
    }
    /**
     * Returns null when no constant has the given code, including a null code, so callers must
     * check before using the result.
     */
    public static ShareFactorTypeEnum getEnumFromCode(String code) {
        for (ShareFactorTypeEnum e : ShareFactorTypeEnum.values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        return null;
    }
}
