/*
 * Names the data trace form events, each with a string code, e.g. EXPAND_SUMMARY carries
 * expandSummary.
 */
package kd.epm.emr.business.enums;

public enum DataTraceStrategyTypeEnum {

    REFRESH_DATA("refreshData"),
    EXPAND_DYNAMIC_CALCULATION("expandDynamicCalculation"),
    EXPAND_SUMMARY("expandSummary");
    private final String  code;

    DataTraceStrategyTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
