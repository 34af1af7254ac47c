/*
 * Names the four query parameters of rate management (year, period, source currency and target
 * currency). Each one links a code to a localized display name and to the column that filters
 * exchange-rate rows. ExchangeRateService turns the codes in a filter map into column conditions
 * through getEnumByCode and getDataField.
 */
package kd.epm.emr.business.exchangerate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ExchangeRateParamEnum {

    /**
     * 财年
     */
    YEAR("year", new MultiLangEnumBridge("财年", "ExchangeRateParamEnum_1", "epm-emr-business"), "year_id"),
    /**
     * 期间
     */
    PERIOD("period", new MultiLangEnumBridge("期间", "ExchangeRateParamEnum_2", "epm-emr-business"), "period_id"),
    /**
     * 源币
     */
    SOURCE("source", new MultiLangEnumBridge("源币", "ExchangeRateParamEnum_3", "epm-emr-business"), "source_id"),
    /**
     * 目标币
     */
    TARGET("target", new MultiLangEnumBridge("目标币", "ExchangeRateParamEnum_4", "epm-emr-business"), "target_id");

    private final String code;
    private final MultiLangEnumBridge value;
    /**
     * Column used in exchange-rate queries; for example, PERIOD maps to period_id.
     */
    private final String dataField;

    ExchangeRateParamEnum(String code, MultiLangEnumBridge multiLangEnum, String dateField) {
        this.code = code;
        this.value = multiLangEnum;
        this.dataField = dateField;
    }

    /**
     * Scans the four constants in order. An unknown or null code matches nothing and throws
     * KDBizException with the code in the message, so for example "month" fails instead of
     * returning null.
     */
    public static ExchangeRateParamEnum getEnumByCode(String code) {
        for (ExchangeRateParamEnum rateEnum : values()) {
            if (rateEnum.getCode().equals(code)) {
                return rateEnum;
            }
        }
        throw new KDBizException(ResManager.loadKDString("汇率管理不存在参数“%s”。",
                "ExchangeRateParamEnum_5", "epm-emr-business", new Object[]{code}));
    }

    /**
     * Does the same lookup as getEnumByCode but returns the display name in the current language,
     * and throws the same error for an unknown code.
     */
    public static String getNameByCode(String code) {
        for (ExchangeRateParamEnum rateEnum : values()) {
            if (rateEnum.getCode().equals(code)) {
                return rateEnum.getValue().loadKDString();
            }
        }
        throw new KDBizException(ResManager.loadKDString("汇率管理不存在参数“%s”。",
                "ExchangeRateParamEnum_5", "epm-emr-business", new Object[]{code}));
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getValue() {
        return value;
    }

    /**
     * Returns the code, so string concatenation yields "year" rather than "YEAR".
     */
    @Override
    public String toString() {
        return this.code;
    }

    public String getDataField() {
        return dataField;
    }
}
