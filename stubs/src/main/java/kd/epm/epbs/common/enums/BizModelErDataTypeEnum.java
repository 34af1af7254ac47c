// Stand-in for the host platform: data types of business-model fields. The code is the lower-case name;
// lookups by code ignore case.
package kd.epm.epbs.common.enums;

import java.math.BigDecimal;
import java.util.Date;

public enum BizModelErDataTypeEnum {
    STRING(new MultiLangEnumBridge("文本", "BizModelErDataTypeEnum_STRING", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR),
    NVARCHAR(new MultiLangEnumBridge("多语言文本", "BizModelErDataTypeEnum_NVARCHAR", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR),
    ENUMTP(new MultiLangEnumBridge("枚举", "BizModelErDataTypeEnum_ENUMTP", "epm-epbs-common"), DbFieldDateTypeEnum.VARCHAR),
    NUMBER(new MultiLangEnumBridge("数值", "BizModelErDataTypeEnum_NUMBER", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),
    CURRENCY(new MultiLangEnumBridge("金额", "BizModelErDataTypeEnum_CURRENCY", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),
    RATIO(new MultiLangEnumBridge("比例", "BizModelErDataTypeEnum_RATIO", "epm-epbs-common"), DbFieldDateTypeEnum.DECIMAL),
    INTEGER(new MultiLangEnumBridge("整数", "BizModelErDataTypeEnum_INTEGER", "epm-epbs-common"), DbFieldDateTypeEnum.INTEGER),
    LONG(new MultiLangEnumBridge("长整数", "BizModelErDataTypeEnum_LONG", "epm-epbs-common"), DbFieldDateTypeEnum.LONG),
    DATETIME(new MultiLangEnumBridge("日期", "BizModelErDataTypeEnum_DATETIME", "epm-epbs-common"), DbFieldDateTypeEnum.DATETIME);

    private final MultiLangEnumBridge desc;
    private final DbFieldDateTypeEnum dbType;

    BizModelErDataTypeEnum(MultiLangEnumBridge desc, DbFieldDateTypeEnum dbType) {
        this.desc = desc;
        this.dbType = dbType;
    }

    public String getCode() {
        return name().toLowerCase();
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbType;
    }

    public Object getDefValue() {
        switch (this) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
                return BigDecimal.ZERO;
            case INTEGER:
                return 0;
            case LONG:
                return 0L;
            case DATETIME:
                return new Date(0L);
            default:
                return " ";
        }
    }

    /** Numeric types (number, currency, ratio, integer, long). */
    public boolean isDigital() {
        return dbType == DbFieldDateTypeEnum.DECIMAL || this == INTEGER || this == LONG;
    }

    /** Decimal types (number, currency, ratio). */
    public boolean isDecimal() {
        return dbType == DbFieldDateTypeEnum.DECIMAL;
    }

    /** Text types (string, multi-language text, enum). */
    public boolean isString() {
        return dbType == DbFieldDateTypeEnum.VARCHAR;
    }

    public boolean isDate() {
        return this == DATETIME;
    }

    public boolean isNumberOrCurrency() {
        return this == NUMBER || this == CURRENCY;
    }

    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        if (code != null) {
            for (BizModelErDataTypeEnum e : values()) {
                if (e.name().equalsIgnoreCase(code.trim())) {
                    return e;
                }
            }
        }
        return null;
    }

    public static boolean isDecimal(String code) {
        BizModelErDataTypeEnum e = getBizModelErTypeEnum(code);
        return e != null && e.isDecimal();
    }

    public static boolean isDecimalNoRatio(String code) {
        BizModelErDataTypeEnum e = getBizModelErTypeEnum(code);
        return e == NUMBER || e == CURRENCY;
    }
}
