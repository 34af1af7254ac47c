/*
 * Holds the report-record fields that the report list reads and copies. It also defines the range
 * choices for showing main-dimension members around the selected one.
 */
package kd.epm.emr.common.report.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Fields and choices of the report list. */
public class ReportListConstants {

    /** Fields of a report record (emr_reportentity) that the report list reads and copies. */
    public static final List<String> ENTITY_KEYS = Collections.unmodifiableList(Arrays.asList(
            "id", "model", "rptscheme", "template", "maindimmem", "reportstatus", "creator", "createtime",
            "modifier", "modifytime", "completer", "completetime"));

    /**
     * Private constructor, so this holder of constants is never instantiated.
     */
    private ReportListConstants() {
    }

    /** Which main-dimension members the list shows around the selected one. */
    public enum RangeEnum {
        ME("0"),
        DIRECT_LEVEL("1"),
        ALL_LEVEL("2"),
        ALL_LEAF("3");

        private final String value;

        RangeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The constant with this value (or name); ME when none matches. */
        public static RangeEnum convert(String value) {
            for (RangeEnum e : values()) {
                // Accepts either the stored value or the constant name in any case. For example,
                // "1" and "direct_level" both give DIRECT_LEVEL.
                if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                    return e;
                }
            }
            // A null, unknown or out-of-range input such as "5" falls back to ME, so this never
            // returns null.
            return ME;
        }
    }
}
