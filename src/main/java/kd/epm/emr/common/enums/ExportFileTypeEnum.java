/*
 * Names the two transfer file kinds; each code equals the constant's own name.
 */
package kd.epm.emr.common.enums;

/**
 * Kinds of transfer files; the code is written into the file and checked on import.
 */
public enum ExportFileTypeEnum {

    RULE_TASK("RULE_TASK"), SHARE_RULE("SHARE_RULE");

    private final String code;

    ExportFileTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
