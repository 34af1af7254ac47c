/*
 * Serializable message that names, through one ModelExtendInfo, which model's F7 setup has
 * finished.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendF7Finish implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 业务模型标识.
     */
    private ModelExtendInfo modelDisplayInfoEx;


    /**
     * Leaves the model info null until it is set.
     */
    public ModelExtendF7Finish(){

    }
    public ModelExtendF7Finish(ModelExtendInfo modelDisplayInfoEx){
        this.modelDisplayInfoEx=modelDisplayInfoEx;
    }
    
    public ModelExtendInfo getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelExtendInfo modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

}
