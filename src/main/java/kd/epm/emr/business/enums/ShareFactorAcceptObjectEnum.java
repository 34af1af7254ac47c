/*
 * Describes which objects receive a share factor: a dimension member or one of three
 * execution-parameter choices, coded "0" to "3". getByCode never returns null, and getType turns
 * the code into an int. toString returns the code, so string concatenation yields e.g. "2" rather
 * than the constant name.
 */
package kd.epm.emr.business.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.NumberUtil;

public enum ShareFactorAcceptObjectEnum {
    DIM_MEMBER("0", new MultiLangEnumBridge("维度成员", "ShareFactorAcceptObjectEnum_1", "epm-emr-business")),
    PARAM_ONLY("1", new MultiLangEnumBridge("执行参数.仅自己", "ShareFactorAcceptObjectEnum_2", "epm-emr-business")),
    PARAM_DIRECTSUB_EXCLUDE("2", new MultiLangEnumBridge("执行参数.直接下级_不含自己", "ShareFactorAcceptObjectEnum_3", "epm-emr-business")),
    PARAM_ALL_NOTDETAIL("3", new MultiLangEnumBridge("执行参数.所有下级_仅明细成员", "ShareFactorAcceptObjectEnum_4", "epm-emr-business")),

    ;
    private final String code;

    private final MultiLangEnumBridge name;

    ShareFactorAcceptObjectEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * An unknown or null code falls back to DIM_MEMBER, e.g. getByCode("9") returns DIM_MEMBER.
     */
    public static ShareFactorAcceptObjectEnum getByCode(String code){
        for (ShareFactorAcceptObjectEnum value : ShareFactorAcceptObjectEnum.values()) {
            if(value.code.equals(code)){
                return value;
            }
        }
        return DIM_MEMBER;
    }

    public String getCode() {
        return code;
    }

    /**
     * getName resolves the label to the text for the current locale, while getLocaleName returns
     * the whole LocaleString.
     */
    public String getName() {
        return name.getLocaleString().getLocaleValue();
    }
    public LocaleString getLocaleName() {
        return name.getLocaleString();
    }


    public int getType() {
        return NumberUtil.toInt(code);
    }

    @Override
    public String toString() {
        return code;
    }
}
