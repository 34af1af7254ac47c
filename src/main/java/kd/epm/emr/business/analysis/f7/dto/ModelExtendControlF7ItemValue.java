/*
 * Serializable value of one F7 control: the form id, the extension field id and the members
 * selected in it. The field id links the value to a ModelExtendControlF7Item with the same id, and
 * the form id tells forms apart.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendControlF7ItemValue implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 表单Id
     */
    protected String formId;
    
    /**
     * 扩展字段Id
     */
    protected Long fieldId;

    /**
     * 选中的成员.
     */
    private List<MemberDisplayInfo> members=new ArrayList<>(1);

    /**
     * Keeps the default empty member list, so getMembers is non-null until a setter replaces it.
     */
    public ModelExtendControlF7ItemValue(){

    }
    /**
     * Stores members as given, so a null argument replaces the default empty list with null.
     */
    public ModelExtendControlF7ItemValue(String formId, Long fieldId, List<MemberDisplayInfo> members){
        this.formId=formId;
        this.fieldId=fieldId;
        this.members=members;
    }


    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }
}
