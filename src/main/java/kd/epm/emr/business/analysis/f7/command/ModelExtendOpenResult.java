/*
 * Serializable reply from an extension field selection window. It carries the same ModelExtendInfo
 * and field id as the request, the members chosen and the form id. It has no multi-select flag, so
 * that flag must come from the caller's own request.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendOpenResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 根据业务模型表的关联字段跳扩展的选择界面.
     */
    protected ModelExtendInfo displayInfo;
    
    /**
     * 扩展字段Id
     */
    private Long fieldId;

    /**
     * 选择的成员
     */
    private List<MemberDisplayInfo> members = new ArrayList<>(1);


    /**
     * 表单Id
     */
    protected String formId;

    /**
     * Returns the stored reference, not a copy.
     */
    public ModelExtendInfo getDisplayInfo() {
        return displayInfo;
    }

    public void setDisplayInfo(ModelExtendInfo displayInfo) {
        this.displayInfo = displayInfo;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Returns the live list; it starts empty, so no selection reads as an empty list, not null.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }

    /**
     * Form id is set only through setFormId; a result built without it returns null.
     */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

}
