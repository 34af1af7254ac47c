/*
 * Serializable input for setting up extension F7 controls. It names the model through
 * ModelExtendInfo and lists one ModelExtendF7ItemInput per field to show.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModelExtendF7Input implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 业务模型标识.
     */
    private ModelExtendInfo modelDisplayInfoEx;

    /**
     * F7项.
     */
    private List<ModelExtendF7ItemInput> f7Items = new ArrayList<>(1);

    /**
     * Keeps the default empty item list, so getF7Items is non-null.
     */
    public ModelExtendF7Input(){

    }
    /**
     * Stores the list reference as given; a null argument replaces the empty default.
     */
    public ModelExtendF7Input(ModelExtendInfo modelDisplayInfoEx, List<ModelExtendF7ItemInput> f7Items){
        this.modelDisplayInfoEx=modelDisplayInfoEx;
        this.f7Items=f7Items;
    }
    
    public ModelExtendInfo getModelDisplayInfoEx() {
        return modelDisplayInfoEx;
    }

    public void setModelDisplayInfoEx(ModelExtendInfo modelDisplayInfoEx) {
        this.modelDisplayInfoEx = modelDisplayInfoEx;
    }

    /**
     * Returns the live list, so items added here become part of this input.
     */
    public List<ModelExtendF7ItemInput> getF7Items() {
        return f7Items;
    }

    public void setF7Items(List<ModelExtendF7ItemInput> f7Items) {
        this.f7Items = f7Items;
    }
}
