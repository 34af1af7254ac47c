/*
 * Serializable settings for one extension field's F7 control. They are the field id and name,
 * flags for multi-select, required and read-only, the members preselected, and a display style.
 * Each flag starts false and the member list starts empty, so an item built with only setFieldId
 * is a single-select, optional, editable control with no value.
 */
package kd.epm.emr.business.analysis.f7.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;

public class ModelExtendF7ItemInput implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 扩展字段
     */
    private Long fieldId;

    /**
     * 扩展字段名称
     */
    private String name;
    
    /**
     * 是否多选
     */
    private boolean isMutil = false;
    
    /**
     * 是否必录
     */
    private boolean mustInput = false;
    
    /**
     * 只读.
     */
    private boolean readOnly = false;

    /**
     * 选中的成员.
     */
    private List<MemberDisplayInfo> members = new ArrayList<>(1);


    /**
     * 样式
     */
    private ModelExtendF7Style style;

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the multi-select flag; its setter is setMutil further down.
     */
    public boolean isMutil() {
        return isMutil;
    }

    /**
     * Required flag; it defaults to false.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMutil(boolean mutil) {
        isMutil = mutil;
    }

    /**
     * Returns the stored list, not a copy; it starts empty rather than null.
     */
    public List<MemberDisplayInfo> getMembers() {
        return members;
    }

    public void setMembers(List<MemberDisplayInfo> members) {
        this.members = members;
    }

    /**
     * Style has no default and stays null until setStyle is called.
     */
    public ModelExtendF7Style getStyle() {
        return style;
    }

    public void setStyle(ModelExtendF7Style style) {
        this.style = style;
    }

    /**
     * Read-only flag, false unless set.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
