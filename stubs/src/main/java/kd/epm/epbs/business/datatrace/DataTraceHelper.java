// Stand-in for the host platform: data trace log kept in the store entity "epbs_datatrace" (one row per logged change;
// the changed row ids per field as JSON); lookups return the latest change of a row or cube cell.
package kd.epm.epbs.business.datatrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;

public class DataTraceHelper {
    static final String ENTITY = "epbs_datatrace";
    private static final String FIELDS = "id,eventtype,opname,opdesc,opuser,opdate,sourceid,traceid,olaptraceid,fieldsmap,cube,dims";

    public static void logDataTrace(List<TraceInfoParam> params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (TraceInfoParam p : params) {
            if (p != null) {
                rows.add(buildTraceInfo(p));
            }
        }
        saveDataTraceLog(rows);
    }

    /** The log row of one change, as a map of the entity's fields. */
    public static Map<String, Object> buildTraceInfo(TraceInfoParam p) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", p.getId() != null ? p.getId() : DB.genGlobalLongId());
        row.put("eventtype", p.getEventType() == null ? null : p.getEventType().name());
        row.put("opname", p.getOpName());
        row.put("opdesc", p.getOpDesc());
        row.put("opuser", p.getUserName() != null ? p.getUserName() : RequestContext.get().getUserName());
        row.put("opdate", p.getOpDate() != null ? p.getOpDate() : new Date());
        row.put("sourceid", p.getSourceId());
        row.put("traceid", p.getTraceId());
        row.put("olaptraceid", p.getOlapTraceId());
        row.put("fieldsmap", p.getUpdateFieldMap() == null ? null : JSON.toJSONString(p.getUpdateFieldMap()));
        return row;
    }

    public static void saveDataTraceLog(List<Map<String, Object>> rows) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.forEach(obj::set);
            objs.add(obj);
        }
        if (!objs.isEmpty()) {
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** Row id -> its latest logged change (rows without one are left out); the source type is not needed here. */
    public static Map<Long, TraceInfo> batchQueryTraceInfo(Map<Long, String> idTypeMap) {
        Map<Long, TraceInfo> result = new HashMap<>();
        if (idTypeMap == null || idTypeMap.isEmpty()) {
            return result;
        }
        for (DynamicObject log : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("fieldsmap", "is not null", null)}, "opdate desc")) {
            JSONObject fields = JSON.parseObject(log.getString("fieldsmap"));
            for (Object ids : fields.values()) {
                if (!(ids instanceof Collection)) {
                    continue;
                }
                for (Object id : (Collection<?>) ids) {
                    Long rowId = Long.valueOf(String.valueOf(id));
                    if (idTypeMap.containsKey(rowId) && !result.containsKey(rowId)) {
                        result.put(rowId, toTraceInfo(log));
                    }
                }
            }
        }
        return result;
    }

    /** The latest logged change of a cube cell (its members by dimension), or null. */
    public static TraceInfo getOlapTraceInfo(long modelId, String cube, Map<String, String> members, Long periodViewId) {
        for (DynamicObject log : QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{new QFilter("cube", "=", cube)}, "opdate desc")) {
            String dims = log.getString("dims");
            if (dims == null) {
                continue;
            }
            boolean match = true;
            for (Map.Entry<String, Object> e : JSON.parseObject(dims).entrySet()) {
                if (members.containsKey(e.getKey()) && !String.valueOf(e.getValue()).equals(members.get(e.getKey()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return toTraceInfo(log);
            }
        }
        return null;
    }

    static TraceInfo toTraceInfo(DynamicObject log) {
        TraceInfo info = new TraceInfo();
        info.setId(log.getLong("id"));
        String type = log.getString("eventtype");
        info.setEventType(type == null ? null : EventTypeEnum.valueOf(type));
        info.setObjectId(log.get("sourceid") == null ? 0L : log.getLong("sourceid"));
        info.setOpName(log.getString("opname"));
        info.setOpUser(log.getString("opuser"));
        info.setOpDate(log.getDate("opdate"));
        info.setTraceDesc(log.getString("opdesc"));
        info.setTraceId(log.getString("traceid"));
        info.setOlapTraceId(log.getString("olaptraceid"));
        return info;
    }
}
