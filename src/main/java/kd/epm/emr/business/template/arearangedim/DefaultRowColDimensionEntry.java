/*
 * Holds a dimension's row/column settings on top of the page-dimension entry it extends: a float
 * flag, a quick-add-new flag, a default parent number and how float members are displayed. Each
 * accessor overrides the interface version. For the first three pairs the interface getters return
 * null or false and the setters drop their argument, so those values only persist through an
 * implementation like this one.
 */
package kd.epm.emr.business.template.arearangedim;

import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

public class DefaultRowColDimensionEntry extends DefaultPageDimensionEntry implements IRowColDimensionEntry {

    private static final long serialVersionUID = -2802772460752630280L;
    /**
     * 是否浮动
     */
    private boolean isFloat;
    /**
     * 是否快速新增
     */
    private boolean isQuickAddNew;
    /**
     * 默认父节点
     */
    private String defaultParentNum;

    /**
     * 浮动成员显示
     */
    private FloatMemberDisplayEnum memberDisplay = FloatMemberDisplayEnum.NAME;

    @Override
    public String getDefaultParentNum() {
        return defaultParentNum;
    }

    @Override
    public void setDefaultParentNum(String defaultParentNum) {
        this.defaultParentNum = defaultParentNum;
    }

    @Override
    public boolean isFloat() {
        return isFloat;
    }

    @Override
    public void setFloat(boolean aFloat) {
        isFloat = aFloat;
    }

    @Override
    public boolean isQuickAddNew() {
        return isQuickAddNew;
    }

    @Override
    public void setQuickAddNew(boolean quickAddNew) {
        isQuickAddNew = quickAddNew;
    }

    @Override
    public FloatMemberDisplayEnum getMemberDisplay() {
        // setMemberDisplay accepts null, so the getter falls back to NAME, the same value the
        // field starts with, and never returns null.
        return memberDisplay == null ? FloatMemberDisplayEnum.NAME : memberDisplay;
    }

    @Override
    public void setMemberDisplay(FloatMemberDisplayEnum memberDisplay) {
        this.memberDisplay = memberDisplay;
    }
}
