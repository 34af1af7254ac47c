/*
 * Serializable pair of ids that names a business model and its extension business model; every
 * request, result and item in this package uses it to say which model a selection belongs to.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 业务模型Id
     */
    private Long modelId;
    
    /**
     * 扩展业务模型(企业模型)Id
     */
    private Long emrBizModel;

    /**
     * Leaves both ids null.
     */
    public ModelExtendInfo(){

    }

    /**
     * Stores both ids as given; either may be null.
     */
    public ModelExtendInfo(Long modelId, Long emrBizModel){
        this.modelId=modelId;
        this.emrBizModel=emrBizModel;
    }
    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getEmrBizModel() {
        return emrBizModel;
    }

    public void setEmrBizModel(Long emrBizModel) {
        this.emrBizModel = emrBizModel;
    }

}
