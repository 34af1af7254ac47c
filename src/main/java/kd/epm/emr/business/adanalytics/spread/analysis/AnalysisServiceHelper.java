/*
 * Shared helpers for analysis queries: they index row, column and page infos by number and combine
 * two EPDMFilter values with AND.
 */
package kd.epm.emr.business.adanalytics.spread.analysis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.RowColPageInfo;
import kd.epm.epbs.business.mservice.EPDMFilter;

public class AnalysisServiceHelper {

    /**
     * Keys by number in input order; if two infos share a number, the later one replaces the value
     * but keeps the first position.
     */
    public static Map<String, RowColPageInfo> convertTpMap(List<RowColPageInfo> rowColPageInfos) {
        Map<String, RowColPageInfo> rowDims = new LinkedHashMap<>(1);
        for (RowColPageInfo rowColPageInfo : rowColPageInfos) {
            rowDims.put(rowColPageInfo.getNumber(), rowColPageInfo);
        }
        return rowDims;
    }


    /**
     * If one side is null the other is returned, and two nulls give null. Otherwise the second
     * filter is passed to the first one's and, and the first object is returned, so callers get
     * back the instance they passed in.
     */
    public static EPDMFilter epdmFilterAnd(EPDMFilter epdmFilter1, EPDMFilter epdmFilter2) {
        if (epdmFilter1 == null) {
            epdmFilter1 = epdmFilter2;
        } else if (epdmFilter2 != null) {
            epdmFilter1.and(epdmFilter2);
        }
        return epdmFilter1;
    }
}
