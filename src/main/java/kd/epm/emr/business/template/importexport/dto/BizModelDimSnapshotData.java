/*
 * Snapshot of one dimension within a business model, held in BizModelSnapshotData.dims and moved
 * to and from the export JSON by Jackson through its getters and setters. Unknown JSON keys are
 * skipped on read, and fields absent from the JSON stay null or, for the two flags, false.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * 业务模型维度信息快照数据模型
 * 
 * 用于导入/导出时存储模型维度信息
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BizModelDimSnapshotData {

    // ========== 基本信息 ==========

    private String number;
    private String dataType;
    private String dimNumber;
    /**
     * A set, so repeated view codes collapse to one entry; it stays null when the JSON omits it.
     */
    private Set<String> viewNumbers;

    // ========== 指标标记 ==========

    /** 是否指标 */
    private boolean metric;

    /** 是否必录 */
    private boolean mustInput;

    /** 维度类型（mdDimType） */
    private String mdDimType;

    // ========== Getter/Setter ==========

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getViewNumbers() {
        return viewNumbers;
    }

    public void setViewNumbers(Set<String> viewNumbers) {
        this.viewNumbers = viewNumbers;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getMdDimType() {
        return mdDimType;
    }

    public void setMdDimType(String mdDimType) {
        this.mdDimType = mdDimType;
    }
}
