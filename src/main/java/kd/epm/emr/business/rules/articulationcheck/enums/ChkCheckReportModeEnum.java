/*
 * Three report-selection modes carried as the Integer values 1, 2 and 3, read through getMode.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum ChkCheckReportModeEnum {
    //1-仅穿透零表报表，2-仅非穿透零表报表，3-穿透零表与其他零表都要检验
    ONLY_ERPT(1), ONLY_NON_ERPT(2), MIX(3);

    private Integer mode;

    ChkCheckReportModeEnum(Integer mode) {
        this.mode = mode;
    }

    public Integer getMode() {
        return this.mode;
    }
}
