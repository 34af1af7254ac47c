// Stand-in for the host platform: the trace parameter of a relational save.
package kd.epm.epbs.business.datatrace;

import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;

public class DataTraceUtils {
    public static TraceInfoParam getTraceInfoParam(RdSaveComInfo comInfo) {
        TraceInfoParam param = new TraceInfoParam(comInfo.getEventTypeEnum(), comInfo.getOpName());
        param.setSourceId(comInfo.getSourceId());
        param.setOpDesc(comInfo.getOpDesc());
        param.setUpdateFieldMap(comInfo.getUpdateFieldMap());
        return param;
    }
}
