/*
 * Maps each export-task state to the code string it is stored under.
 */
package kd.epm.emr.common.report;

/** Status of an export task, stored by code. */
public enum ExportTaskStatusEnum {
    RUNNING("1"),
    SUCCESS("2"),
    STOP("3");

    private final String code;

    ExportTaskStatusEnum(String code) {
        this.code = code;
    }

    /**
     * This is the stored string, not the ordinal.
     */
    public String getCode() {
        return code;
    }
}
