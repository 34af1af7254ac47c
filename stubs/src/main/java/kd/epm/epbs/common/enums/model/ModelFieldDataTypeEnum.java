// Stand-in for the host platform: data types of a managed model field.
package kd.epm.epbs.common.enums.model;

public enum ModelFieldDataTypeEnum {
    STRING("string"), DIMENSION("dimension"), BASEDATA("basedata"),
    // a plain relation field keeps its BizModelErDataTypeEnum code (BizModelToFieldUpgrade passes it to getByCode)
    NVARCHAR("nvarchar"), ENUMTP("enumtp"), NUMBER("number"), CURRENCY("currency"), RATIO("ratio"),
    INTEGER("integer"), LONG("long"), DATETIME("datetime");

    private final String code;

    ModelFieldDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ModelFieldDataTypeEnum getByCode(String code) {
        for (ModelFieldDataTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
