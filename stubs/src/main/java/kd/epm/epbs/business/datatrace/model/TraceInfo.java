// Stand-in for the host platform: the last logged change of a value: event, who and when, the source object and its description.
package kd.epm.epbs.business.datatrace.model;

import java.io.Serializable;
import java.util.Date;

import kd.epm.epbs.common.enums.EventTypeEnum;

public class TraceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private EventTypeEnum eventType;
    private long objectId;
    private String opName;
    private String opUser;
    private Date opDate;
    private String traceDesc;
    private String traceId;
    private String olapTraceId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public EventTypeEnum getEventType() {
        return eventType;
    }

    public void setEventType(EventTypeEnum eventType) {
        this.eventType = eventType;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpUser() {
        return opUser;
    }

    public void setOpUser(String opUser) {
        this.opUser = opUser;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public String getTraceDesc() {
        return traceDesc;
    }

    public void setTraceDesc(String traceDesc) {
        this.traceDesc = traceDesc;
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
