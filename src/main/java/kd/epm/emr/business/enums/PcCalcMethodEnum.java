/*
 * Enumerates calculation methods for translated amounts, coded "1" to "5". Each label spells out
 * its formula, such as the pre-translation amount times the rate, or the prior period's translated
 * amount plus the pre-translation change for the period times the rate.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum PcCalcMethodEnum {
    PCPRE_RATE("1",new MultiLangEnumBridge("折算前数*汇率","PcCalcMethodEnum_0","epm-emr-business")),
    PCPRECURR_RATE("2",new MultiLangEnumBridge("折算前本期发生数*汇率","PcCalcMethodEnum_1","epm-emr-business")),
    PCPREYTD_RATE("3",new MultiLangEnumBridge("折算前本年累计数*汇率","PcCalcMethodEnum_2","epm-emr-business")),
    PCLAST_CHG_RATE("4",new MultiLangEnumBridge("上期折算后+折算前本期变动数*汇率","PcCalcMethodEnum_3","epm-emr-business")),
    PCBEGYR_YTD_RATE("5",new MultiLangEnumBridge("年初折算后+折算前本年累计数*汇率","PcCalcMethodEnum_4","epm-emr-business")),;
    private final String  code;
    private final MultiLangEnumBridge name;

    PcCalcMethodEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Linear scan by code, e.g. "4" returns PCLAST_CHG_RATE; an unknown or null code returns null
     * rather than a default.
     */
    public static PcCalcMethodEnum getEnumByCode(String code) {
        for (PcCalcMethodEnum rateEnum : PcCalcMethodEnum.values()) {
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
}
