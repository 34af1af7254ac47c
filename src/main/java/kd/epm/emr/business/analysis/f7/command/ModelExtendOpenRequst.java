/*
 * Serializable request for a selection window on an extension field. It pairs a ModelExtendInfo,
 * which names the model and its extension model, with the field id, a multi-select flag and the
 * members already chosen. Callers fill it through setters; no field is required or checked here.
 */
package kd.epm.emr.business.analysis.f7.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendOpenRequst implements Serializable {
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
     * 是否是多选
     */
    private boolean isMutil;

    /**
     * 选择的成员
     */
    private List<MemberDisplayInfo> members = new ArrayList<>(1);

    /**
     * Returns the shared ModelExtendInfo reference, so changing it also changes any item or result
     * that holds the same instance.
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

    public boolean isMutil() {
        return isMutil;
    }

    public void setMutil(boolean mutil) {
        isMutil = mutil;
    }

    /**
     * Returns the list itself, which starts empty, so appending here adds members to the request.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    /**
     * Stores the reference unchanged; a null here makes getMembers return null.
     */
    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }

}
