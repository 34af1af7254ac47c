// Stand-in for the host platform: rule status ("status"), with the status of a rule's logic segments and
// where a rule came from.
package kd.epm.epbs.common.enums;

public enum RuleStatusEnum {
    DISABLE("0"),
    ENABLE("1");

    private final String status;

    RuleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** Status of a logic segment ("segment_status", "segment_isenable"). */
    public enum RuleLogicStatusEnum {
        SaveUnSubmit("0"),
        Submited("1"),
        DisEnabled("2");

        private final String value;

        RuleLogicStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static RuleLogicStatusEnum getEnumFromValue(String value) {
            for (RuleLogicStatusEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Where a rule came from ("sourcetype"). */
    public enum RuleSourceTypeEnum {
        MANUAL(0),
        IMPORT(1);

        private final int value;

        RuleSourceTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
