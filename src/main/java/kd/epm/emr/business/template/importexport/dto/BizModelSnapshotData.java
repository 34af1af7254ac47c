/*
 * Snapshot of one business model, giving its code, type, multi-model flag and dimension list,
 * stored in TemplateExportPackage.bizModelSnapshots under the model code. Jackson builds it
 * through the no-argument constructor and the setters, ignoring unknown keys.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * 业务模型信息快照数据模型
 * 
 * 用于导入/导出时存储模型信息
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BizModelSnapshotData {

    // ========== 基本信息 ==========

    /** 模型编码 */
    private String number;

    /** 模型类型 */
    private String modelType;

    /** 是否扩展多模型 */
    private boolean extMulti;

    /** 模型维度列表 */
    private List<BizModelDimSnapshotData> dims;

    // ========== 构造函数 ==========

    public BizModelSnapshotData() {
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to that list show up in dims.
     */
    public BizModelSnapshotData(String number, String modelType, boolean extMulti, List<BizModelDimSnapshotData> dims) {
        this.number = number;
        this.modelType = modelType;
        this.extMulti = extMulti;
        this.dims = dims;
    }

    // ========== Getter/Setter ==========

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public boolean isExtMulti() {
        return extMulti;
    }

    public void setExtMulti(boolean extMulti) {
        this.extMulti = extMulti;
    }

    public List<BizModelDimSnapshotData> getDims() {
        return dims;
    }

    public void setDims(List<BizModelDimSnapshotData> dims) {
        this.dims = dims;
    }
}
