/*
 * Records one run of a rule task. Its fields include the triggering user, the trigger source, the
 * task reference and number, the running status, details, execution parameters, and start and end
 * times. A new log starts with source MANUAL, status RUNNING and startTime set to the moment of
 * construction, while endTime stays null until it is set. Three fields are stored under explicit
 * keys (opname, opdesc, opdate) instead of their own names. genDynamicObject delegates to
 * DynamicEntity.
 */
package kd.epm.emr.business.rules.ruletask.models;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataEntity;
import kd.epm.emr.business.rules.ruletask.annotations.MetaDataField;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskTriggerSourceEnum;

/**
 * 规则集运行日志
 *
 */
@MetaDataEntity("emr_rule_task_log")
public class RuleTaskLog extends DynamicEntity {

    @MetaDataField
    private Long id;

    @MetaDataField
    private String userName;

    /**
     * Stored under the key opname, and defaults to the MANUAL trigger value unless another source
     * is set.
     */
    @MetaDataField("opname")
    private String opSource= RuleTaskTriggerSourceEnum.MANUAL.getValue();

    @MetaDataField
    private Long ruleTask;

    @MetaDataField
    private String ruleTaskNumber;
    /**
     * A log counts as running from the moment it is built until setStatus records another state.
     */
    @MetaDataField
    private String status= RuleTaskRunningStatusEnum.RUNNING.getStatus();

    @MetaDataField("opdesc")
    private String opDetail;

    @MetaDataField
    private String execParam;

    /**
     * Captured when the object is constructed, not when it is saved. A log built and persisted
     * later still keeps the earlier time under the key opdate.
     */
    @MetaDataField("opdate")
    private Date startTime=new Date();

    @MetaDataField
    private Date endTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpSource() {
        return opSource;
    }

    public void setOpSource(String opSource) {
        this.opSource = opSource;
    }

    public Long getRuleTask() {
        return ruleTask;
    }

    public void setRuleTask(Long ruleTask) {
        this.ruleTask = ruleTask;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOpDetail() {
        return opDetail;
    }

    public void setOpDetail(String opDetail) {
        this.opDetail = opDetail;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Stores the Date reference without copying. Because Date is mutable, a caller who changes the
     * object later also changes this log's start time.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getExecParam() {
        return execParam;
    }

    public void setExecParam(String execParam) {
        this.execParam = execParam;
    }

    public String getRuleTaskNumber() {
        return ruleTaskNumber;
    }

    public void setRuleTaskNumber(String ruleTaskNumber) {
        this.ruleTaskNumber = ruleTaskNumber;
    }

    @Override
    public DynamicObject genDynamicObject() {
        return super.genDynamicObject();
    }
}
