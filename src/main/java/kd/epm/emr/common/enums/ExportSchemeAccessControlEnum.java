/*
 * Maps the access setting of an export scheme to its stored code, and back.
 */
package kd.epm.emr.common.enums;

/**
 * Who may use an export scheme: everyone or only its creator.
 */
public enum ExportSchemeAccessControlEnum {

    PUBLIC("0"), PRIVATE("1");

    private final String code;

    ExportSchemeAccessControlEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The setting of a stored code; PUBLIC when unknown.
     */
    public static ExportSchemeAccessControlEnum getExportSchemeAccessControlEnum(String code) {
        // Null or unrecognised codes fall back to PUBLIC, so a scheme is open to everyone unless
        // it is stored as private.
        for (ExportSchemeAccessControlEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return PUBLIC;
    }
}
