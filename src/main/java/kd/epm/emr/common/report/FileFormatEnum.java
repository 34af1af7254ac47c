/*
 * Maps export file formats to stored codes and file-name suffixes, with a lookup from code.
 */
package kd.epm.emr.common.report;

/** Format of an exported file, stored by code. */
public enum FileFormatEnum {
    XLSX("1", ".xlsx"),
    PDF("2", ".pdf"),
    ZIP("3", ".zip");

    private final String code;
    private final String suffix;

    FileFormatEnum(String code, String suffix) {
        this.code = code;
        this.suffix = suffix;
    }

    public String getCode() {
        return code;
    }

    /**
     * The suffix includes its leading dot, so it is appended directly: "sales" plus PDF's suffix
     * gives "sales.pdf".
     */
    public String getSuffix() {
        return suffix;
    }

    /** The constant with this code, or null. */
    public static FileFormatEnum getFileFormatEnum(String code) {
        for (FileFormatEnum e : values()) {
            // A null or unknown code falls through the loop and returns null, so callers must
            // handle null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
