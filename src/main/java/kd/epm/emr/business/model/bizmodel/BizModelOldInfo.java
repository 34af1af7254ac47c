/*
 * Plain bean holding a model's earlier type, cube number and data model id, all as strings.
 * Jackson can fill it from JSON through the no-argument constructor and the @JsonSetter setters.
 * The three-argument constructor sets all fields directly.
 */
package kd.epm.emr.business.model.bizmodel;

import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * 模型旧信息
 */
public class BizModelOldInfo {

    private String modelType;

    private String cubeNumber;

    private String dataModelId;

    /**
     * Jackson needs this constructor to create the object before calling the setters.
     */
    public BizModelOldInfo() {
    }

    public BizModelOldInfo(String modelType, String cubeNumber, String dataModelId) {
        this.modelType = modelType;
        this.cubeNumber = cubeNumber;
        this.dataModelId = dataModelId;
    }

    public String getModelType() {
        return modelType;
    }

    @JsonSetter
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    @JsonSetter
    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getDataModelId() {
        return dataModelId;
    }

    @JsonSetter
    public void setDataModelId(String dataModelId) {
        this.dataModelId = dataModelId;
    }
}
