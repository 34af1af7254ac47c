// Stand-in for the host platform: column types of physical tables, with their default values.
package kd.epm.epbs.common.enums;

import java.math.BigDecimal;
import java.util.Date;

public enum DbFieldDateTypeEnum {
    VARCHAR("varchar", " "),
    TEXT("text", " "),
    DECIMAL("decimal", BigDecimal.ZERO),
    BIGDECIMAL("decimal", BigDecimal.ZERO),
    INTEGER("int", 0),
    LONG("bigint", 0L),
    DATETIME("datetime", null),
    BOOLEAN("char", "0");

    private final String number;
    private final Object defValue;

    DbFieldDateTypeEnum(String number, Object defValue) {
        this.number = number;
        this.defValue = defValue;
    }

    public String getNumber() {
        return number;
    }

    public Object getDefValue() {
        return this == DATETIME ? new Date(0L) : defValue;
    }
}
