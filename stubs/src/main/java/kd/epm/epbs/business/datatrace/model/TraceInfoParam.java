// Stand-in for the host platform: what a data change logs for tracing: event, operation, source object and the changed rows per field.
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfoParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private EventTypeEnum eventType;
    private String opName;
    private String opDesc;
    private Long sourceId;
    private Object oldId;
    private Map<String, Set<Long>> updateFieldMap;
    private String userName;
    private Date opDate;
    private String traceId;
    private String olapTraceId;

    public TraceInfoParam(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public TraceInfoParam(EventTypeEnum eventType, String opName) {
        this.eventType = eventType;
        this.opName = opName;
    }

    public TraceInfoParam(EventTypeEnum eventType, String opName, Object opDesc) {
        this(eventType, opName);
        setOpDesc(opDesc);
    }

    public TraceInfoParam(EventTypeEnum eventType, String opName, Map<String, Set<Long>> updateFieldMap) {
        this(eventType, opName);
        this.updateFieldMap = updateFieldMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    /** A description object is kept as its JSON. */
    public void setOpDesc(Object desc) {
        this.opDesc = desc == null ? null : desc instanceof String ? (String) desc : JSON.toJSONString(desc);
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Object getOldId() {
        return oldId;
    }

    public void setOldId(Object oldId) {
        this.oldId = oldId;
    }

    public Map<String, Set<Long>> getUpdateFieldMap() {
        return updateFieldMap;
    }

    public void setUpdateFieldMap(Map<String, Set<Long>> updateFieldMap) {
        this.updateFieldMap = updateFieldMap;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getOlapTraceId() {
        return olapTraceId;
    }

    public void setOlapTraceId(String olapTraceId) {
        this.olapTraceId = olapTraceId;
    }
}
