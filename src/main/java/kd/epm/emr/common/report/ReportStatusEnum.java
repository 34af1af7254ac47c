/*
 * Maps the five report statuses to the one-letter codes stored on report records, with localized
 * descriptions. Lookup turns any unmatched code into UNWEAVE, and the list helpers build lists and
 * joined labels for display.
 */
package kd.epm.emr.common.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;

/** Status of a report record, stored in its "reportstatus" field. */
public enum ReportStatusEnum {
    UNWEAVE("A", "未编制"),
    WEAVING("B", "编制中"),
    COMPLETE("C", "已完成"),
    COMMIT("D", "已上报"),
    BACK("E", "已退回");

    private final String status;
    private final String desc;

    ReportStatusEnum(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Returns the stored letter, from A (UNWEAVE) to E (BACK).
     */
    public String status() {
        return status;
    }

    /**
     * Another name for getDesc; both return the localized description.
     */
    public String text() {
        return getDesc();
    }

    public String getDesc() {
        // Localizes through ResManager with a key built from the letter, for example
        // "ReportStatusEnum_D" for COMMIT. The stored text is the fallback.
        return ResManager.loadKDString(desc, "ReportStatusEnum_" + status, "epm-emr-common");
    }

    /** The constant with this stored status; an empty or unknown status reads as UNWEAVE. */
    public static ReportStatusEnum getEnumByStatus(String status) {
        for (ReportStatusEnum e : values()) {
            // The comparison runs on the constant's letter, so a null status gives no match and
            // also ends up as UNWEAVE.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return UNWEAVE;
    }

    public static List<ReportStatusEnum> getAllReportStatusEnum() {
        // Wraps the values in a new ArrayList, so callers can add to or remove from the result.
        return new ArrayList<>(Arrays.asList(values()));
    }

    /** The descriptions joined with "、". */
    public static String getReportStatusDesc(List<ReportStatusEnum> statusEnums) {
        StringJoiner joiner = new StringJoiner("、");
        // A null or empty list returns the empty string. For [WEAVING, COMMIT], the result is the
        // two descriptions joined by one "、".
        if (statusEnums != null) {
            for (ReportStatusEnum e : statusEnums) {
                joiner.add(e.getDesc());
            }
        }
        return joiner.toString();
    }
}
