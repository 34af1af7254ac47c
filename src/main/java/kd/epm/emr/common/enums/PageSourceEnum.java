/*
 * Pairs each page that opens a report with its code and with whether it keeps the user's last
 * selection.
 */
package kd.epm.emr.common.enums;

/**
 * Pages that open a report; only some remember the user's last selection.
 */
public enum PageSourceEnum {

    REPORT_PROCESS("1", false), REPORT_QUERY("2", true);

    private final String code;
    private final boolean supportUserMemory;

    PageSourceEnum(String code, boolean supportUserMemory) {
        this.code = code;
        this.supportUserMemory = supportUserMemory;
    }

    public String getCode() {
        return code;
    }

    public static boolean isSupportUserMemory(PageSourceEnum source) {
        // A null source counts as a page without memory, so callers need no null check.
        return source != null && source.supportUserMemory;
    }
}
