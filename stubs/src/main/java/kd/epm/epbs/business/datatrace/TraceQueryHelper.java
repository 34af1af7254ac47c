// Stand-in for the host platform: trace lookup of one cube cell (members by dimension, metric included).
package kd.epm.epbs.business.datatrace;

import java.util.Map;

import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceQueryHelper {
    /** The latest change of the cell; when none is logged, a trace of the given generation type (if any). */
    public static TraceInfo queryTraceInfo(long modelId, String cube, Map<String, String> members, Long periodViewId, EventTypeEnum genType) {
        TraceInfo info = DataTraceHelper.getOlapTraceInfo(modelId, cube, members, periodViewId);
        if (info == null && genType != null) {
            info = new TraceInfo();
            info.setEventType(genType);
        }
        return info;
    }
}
