/*
 * Maps a DataTraceStrategyTypeEnum to a data trace form event strategy, creating a new object on
 * each call. REFRESH_DATA, EXPAND_DYNAMIC_CALCULATION and EXPAND_SUMMARY each have their own
 * strategy class. A null type throws NullPointerException from the switch, and the default case
 * throws IllegalArgumentException for any constant without a case.
 */
package kd.epm.emr.business.datatrace.utils;

import kd.epm.emr.business.datatrace.strategy.DatatraceFormEventStrategy;
import kd.epm.emr.business.datatrace.strategy.DatatraceFormExpandDynamicCalcStrategy;
import kd.epm.emr.business.datatrace.strategy.DatatraceFormExpandSummaryStrategy;
import kd.epm.emr.business.datatrace.strategy.DatatraceFormRefreshDataStrategy;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;

public class DatatraceEventStrategyFactory {



    public static DatatraceFormEventStrategy getStrategy (DataTraceStrategyTypeEnum eventType) {
        switch (eventType){
            case REFRESH_DATA:
                return new DatatraceFormRefreshDataStrategy();
            case EXPAND_DYNAMIC_CALCULATION:
                return new DatatraceFormExpandDynamicCalcStrategy();
            case EXPAND_SUMMARY:
                return new DatatraceFormExpandSummaryStrategy();
            default:
                throw new IllegalArgumentException("no support eventype : " + eventType);
        }

    }

}
