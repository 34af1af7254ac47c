/*
 * Describes one F7 control on an extension form. It adds the extension field id and a display
 * style to the model info, control type and jump key inherited from ModelExtendControlItem.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;

import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;

public class ModelExtendControlF7Item extends ModelExtendControlItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fieldId;

    private ModelExtendF7Style style;

    /**
     * Leaves every field, including the inherited ones, null.
     */
    public ModelExtendControlF7Item(){

    }

    /**
     * Assigns the inherited protected fields directly instead of using the parent's three-argument
     * constructor; super() runs the no-arg one, which sets nothing.
     */
    public ModelExtendControlF7Item(ModelExtendInfo displayInfo,String f7SignType,String f7Sign,Long fieldId,ModelExtendF7Style style){
        super();
        this.displayInfo=displayInfo;
        this.f7SignType=f7SignType;
        this.f7Sign=f7Sign;
        this.fieldId=fieldId;
        this.style=style;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public ModelExtendF7Style getStyle() {
        return style;
    }

    public void setStyle(ModelExtendF7Style style) {
        this.style = style;
    }
}
