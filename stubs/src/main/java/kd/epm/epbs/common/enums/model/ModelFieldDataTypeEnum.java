// Stand-in for the host platform: data types of a managed model field.
package kd.epm.epbs.common.enums.model;

public enum ModelFieldDataTypeEnum {
    STRING("string"), DIMENSION("dimension"), BASEDATA("basedata");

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
