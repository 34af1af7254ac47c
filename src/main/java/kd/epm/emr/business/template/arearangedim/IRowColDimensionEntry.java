/*
 * Contract for a row/column dimension entry, extending the page-dimension entry. The default
 * parent, float and quick-add-new getters default to null or false, and their setters ignore the
 * argument. An implementer that skips them therefore reads as non-floating, and only the
 * member-display pair must be written.
 */
package kd.epm.emr.business.template.arearangedim;

import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

public interface IRowColDimensionEntry extends  IPageDimensionEntry {

    /**
     * 获取默认父节点
     * @return
     */
    default String getDefaultParentNum() {return null;}

    /**
     * 设置默认父节点
     * @param defaultParent
     */
    default void setDefaultParentNum(String defaultParent){}

    /**
     * 是否浮动
     * @return
     */
    default boolean isFloat() {return false;}

    /**
     * 设置是否浮动
     * @param isFloat
     */
    default void setFloat(boolean isFloat){}

    /**
     * 是否快速新增
     * @return
     */
    default boolean isQuickAddNew(){return false;}

    /**
     * 设置是否快速新增
     * @param isQuickAddNew
     */
    default void setQuickAddNew(boolean isQuickAddNew){}

    /**
     * Has no default, so every implementer supplies it; DefaultRowColDimensionEntry never returns
     * null here.
     */
    public FloatMemberDisplayEnum getMemberDisplay();

    public void setMemberDisplay(FloatMemberDisplayEnum memberDisplay);

}
