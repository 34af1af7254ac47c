/*
 * Pairs each amount unit with its power-of-ten code and localized name, formats the unit label for
 * a currency, and resolves a stored code back to a unit.
 */
package kd.epm.emr.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Amount units of reports. The code is the power of ten an amount is divided by.
 */
public enum AmountUnitEnum {

    /**
     * The code is the exponent, not the divisor: TENTHOUSAND has code 4, so an amount is divided
     * by 10^4 and 25000 becomes 2.5.
     */
    YUAN(0, new MultiLangEnumBridge("元", "AmountUnitEnum_0", "epm-emr-common")),
    THOUSAND(3, new MultiLangEnumBridge("千元", "AmountUnitEnum_3", "epm-emr-common")),
    TENTHOUSAND(4, new MultiLangEnumBridge("万元", "AmountUnitEnum_4", "epm-emr-common")),
    MILLION(6, new MultiLangEnumBridge("百万元", "AmountUnitEnum_6", "epm-emr-common")),
    HUNDREDMILLION(8, new MultiLangEnumBridge("亿元", "AmountUnitEnum_8", "epm-emr-common"));

    private final int code;
    private final MultiLangEnumBridge name;

    AmountUnitEnum(int code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The unit as printed on a report for the given currency, e.g. "万元（人民币）"; the plain unit
     * when no currency is given.
     */
    public String getReportData(String currencyName) {
        // A name made only of spaces also counts as missing; otherwise the name is appended
        // untrimmed, between full-width parentheses.
        if (currencyName == null || currencyName.trim().isEmpty()) {
            return getName();
        }
        return getName() + "（" + currencyName + "）";
    }

    /**
     * The unit of the code; YUAN for an unknown code.
     */
    public static AmountUnitEnum getAmountUnitEnum(int code) {
        for (AmountUnitEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        // Falls back instead of returning null, so an unlisted code such as 5 is treated as YUAN
        // with code 0.
        return YUAN;
    }
}
