/*
 * Maps what an export task exports to a stored code, with a reverse lookup from that code.
 */
package kd.epm.emr.common.report;

/** What an export task exports, stored by code. */
public enum ExportTypeEnum {
    REPORT("1");

    private final String code;

    ExportTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The constant with this code, or null. */
    public static ExportTypeEnum getExportTypeEnum(String code) {
        for (ExportTypeEnum e : values()) {
            // The comparison runs on the constant's code, so a null argument returns null instead
            // of throwing.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
