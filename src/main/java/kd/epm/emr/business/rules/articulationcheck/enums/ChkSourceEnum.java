/*
 * Six check sources with Integer codes from 1 to 6, plus a reverse lookup.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkSourceEnum {
    REPORT(1),
    CHECK_REPORT(2),
    RECHECK_REPORT(3),
    MERGE(4),
    INTELLIGENT_SCHEDULE(5),
    NO_REPORT_CHECK(6);

    private Integer sourceType;

    ChkSourceEnum(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getSourceType() {
        return this.sourceType;
    }

    /**
     * Compares the boxed values with equals, so a null argument matches nothing and returns null,
     * as does an unknown code.
     */
    public static ChkSourceEnum getBySourceType(Integer sourceType) {
        for (ChkSourceEnum chkSourceEnum : values()) {
            if (chkSourceEnum.getSourceType().equals(sourceType)) {
                return chkSourceEnum;
            }
        }
        return null;
    }
}
