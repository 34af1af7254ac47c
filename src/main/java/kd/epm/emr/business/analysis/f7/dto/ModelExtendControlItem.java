/*
 * Serializable base for F7 control items. It holds the model and extension model pair that picks
 * the selection window, the control type, and the key the control jumps with. Subclasses such as
 * ModelExtendControlF7Item write these protected fields directly.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

public class ModelExtendControlItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 根据业务模型表的关联字段跳扩展的选择界面.
     */
    protected ModelExtendInfo displayInfo;
    
    /**
     * F7控件类型
     */
    protected String f7SignType;
    
    /**
     * F7跳转的标识
     */
    protected String f7Sign;

    /**
     * Leaves all three fields null.
     */
    public ModelExtendControlItem(){

    }

    /**
     * Stores the three arguments as given, with no checks.
     */
    public ModelExtendControlItem(ModelExtendInfo displayInfo, String f7SignType, String f7Sign){
        this.displayInfo=displayInfo;
        this.f7SignType=f7SignType;
        this.f7Sign=f7Sign;
    }
    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public String getF7SignType() {
        return f7SignType;
    }

    public void setF7SignType(String f7SignType) {
        this.f7SignType = f7SignType;
    }

    public String getF7Sign() {
        return f7Sign;
    }

    public void setF7Sign(String f7Sign) {
        this.f7Sign = f7Sign;
    }
}
