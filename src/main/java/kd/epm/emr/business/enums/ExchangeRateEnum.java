/*
 * Enumerates exchange rate types, each with a string code from 1 to 7, a number equal to the
 * constant name and a multilingual label. Both lookups scan values() in declaration order and
 * compare codes with equals, so an unknown or null code matches nothing.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum ExchangeRateEnum {

    ONE("1","ONE",new MultiLangEnumBridge("汇率为1","ExchangeRateEnum_0","epm-emr-business")),
    BEG_RATE("2","BEG_RATE",new MultiLangEnumBridge("年初汇率","ExchangeRateEnum_1","epm-emr-business")),
    BEG_AVG_RATE("3","BEG_AVG_RATE",new MultiLangEnumBridge("年初平均汇率","ExchangeRateEnum_2","epm-emr-business")),
    BEG_CUS_RATE("4","BEG_CUS_RATE",new MultiLangEnumBridge("年初自定义汇率","ExchangeRateEnum_3","epm-emr-business")),
    END_RATE("5","END_RATE",new MultiLangEnumBridge("期末汇率","ExchangeRateEnum_4","epm-emr-business")),
    AVG_RATE("6","AVG_RATE",new MultiLangEnumBridge("平均汇率","ExchangeRateEnum_5","epm-emr-business")),
    CUS_RATE("7","CUS_RATE",new MultiLangEnumBridge("自定义汇率","ExchangeRateEnum_6","epm-emr-business"));

    private final String code;
    private final String number;
    private final MultiLangEnumBridge name;

    ExchangeRateEnum(String code,String number, MultiLangEnumBridge name) {
        this.code = code;
        this.number = number;
        this.name = name;
    }


    /**
     * Returns the number for a code rather than the constant, e.g. "5" gives the string END_RATE;
     * returns null when no code matches.
     */
    public static String getByCode(String code) {
        for (ExchangeRateEnum rateEnum : ExchangeRateEnum.values()) {
            if (rateEnum.getCode().equals(code)) {
                return rateEnum.getNumber();
            }
        }
        return null;
    }

    /**
     * Same scan as getByCode but returns the constant itself, or null for an unmatched code, so
     * callers must check the result before use.
     */
    public static ExchangeRateEnum getEnumByCode(String code) {
        for (ExchangeRateEnum rateEnum : ExchangeRateEnum.values()) {
            if (rateEnum.getCode().equals(code)) {
                return rateEnum;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
