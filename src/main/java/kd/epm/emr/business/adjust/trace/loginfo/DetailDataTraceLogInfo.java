/*
 * Mutable record of one detail-data trace entry: the model, scenario, year, period, business model
 * and subject it concerns, the operation type and description, the user and date, plus sign, trace
 * id, dimension key and detail log text. It serves the common ITraceLogInfo reads and can be
 * copied with a shallow clone. convertDynamicObject maps it onto a new emr_adjustdata_log object,
 * the same entity the scheduled cleanup purges by opdate.
 */
package kd.epm.emr.business.adjust.trace.loginfo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.trace.ITraceLogInfo;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;

public class DetailDataTraceLogInfo implements ITraceLogInfo , Cloneable{

    private String model;

    private String scenario;

    private String year;

    private String period;

    private String bizmodel;

    /**
     * Stored under the mainentitydim property when converted, not under a field named subject.
     */
    private String subject;

    /**
     * Numeric operation code; conversion writes it as optype and looks it up in
     * AdjustOperationTypeEnum to fill opname.
     */
    private int operationType;

    private String userName;

    /**
     * Read through getOpDesc, which ITraceLogInfo requires, and written as opdesc.
     */
    private String opDescription;

    private Date opdate;

    private String sign;

    private String traceId;

    private String dimensionKey;

    private String detailLog;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getScenario() {
        return scenario;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(String bizmodel) {
        this.bizmodel = bizmodel;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getOpDesc() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    @Override
    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getDimensionKey() {
        return dimensionKey;
    }

    public void setDimensionKey(String dimensionKey) {
        this.dimensionKey = dimensionKey;
    }



    public String getDetailLog() {
        return detailLog;
    }

    public void setDetailLog(String detailLog) {
        this.detailLog = detailLog;
    }

    @Override
    public DetailDataTraceLogInfo clone() {
        try {
            // Object.clone copies fields shallowly, so a clone shares the same Date instance for
            // opdate; mutating that Date through one copy changes the other.
            return (DetailDataTraceLogInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable in practice because the class implements Cloneable, so the checked
            // exception is turned into an error.
            throw new AssertionError();
        }
    }

    /**
     * @return DynamicObject
     * convert
     */
    public DynamicObject convertDynamicObject() {
        // A new, unsaved object each time; nothing here persists it, and the buffered trace log
        // does the insert.
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("emr_adjustdata_log");
        dyn.set("model", this.getModel());
        dyn.set("scenario", this.getScenario());
        dyn.set("year", this.getYear());
        dyn.set("period", this.getPeriod());
        dyn.set("bizmodel", this.getBizmodel());
        dyn.set("mainentitydim", this.getSubject());
        // An unknown code gives a null enum; optype still gets the raw number and opname becomes
        // null instead of failing.
        final AdjustOperationTypeEnum adjustOperationTypeEnum = AdjustOperationTypeEnum.getEnumByValue(this.getOperationType());
        dyn.set("optype", this.getOperationType());
        dyn.set("opname", adjustOperationTypeEnum == null ? null : adjustOperationTypeEnum.getNameBridge().loadKDString());
        dyn.set("username", this.getUserName());
        dyn.set("opdesc", this.getOpDesc());
        dyn.set("opdate", this.getOpdate());
        dyn.set("sign", this.getSign());
        dyn.set("traceid", this.getTraceId());
        dyn.set("dimensionkey", this.getDimensionKey());
        dyn.set("detaillog", this.getDetailLog());
        return dyn;
    }
}
