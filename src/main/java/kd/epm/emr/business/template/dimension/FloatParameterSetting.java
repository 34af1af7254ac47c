/*
 * Display settings for floating members: show all, show text, show zero, display type and whether
 * members without permission are hidden. The defaults are false, false, null,
 * FloatMemberDisplayEnum.NAME and true. Each value is only stored and returned, with no checks.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;

import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

public class FloatParameterSetting implements Serializable {

    private static final long serialVersionUID = -5593475070676259541L;

    /**
     * 显示全部成员
     */
    private boolean isShowAll = false;

    /**
     * 显示成员文本
     */
    private boolean isShowText = false;

    /**
     * 显示0
     */
    private String isShowZero;

    /**
     * 显示类型
     */
    private FloatMemberDisplayEnum showType = FloatMemberDisplayEnum.NAME;

    /**
     * 没有权限成员是否隐藏
     */
    private boolean isHideNoperMember = true;

    public boolean isShowAll() {
        return this.isShowAll;
    }

    public void setShowAll(boolean showAll) {
        this.isShowAll = showAll;
    }

    public boolean isShowText() {
        return this.isShowText;
    }

    public void setShowText(boolean showText) {
        this.isShowText = showText;
    }

    public FloatMemberDisplayEnum getShowType() {
        return this.showType;
    }

    public void setShowType(FloatMemberDisplayEnum showType) {
        this.showType = showType;
    }

    public String getIsShowZero() {
        return this.isShowZero;
    }

    /**
     * Unlike the other flags this is a String, stored as given without parsing; its default is
     * null.
     */
    public void setIsShowZero(String isShowZero) {
        this.isShowZero = isShowZero;
    }

    public boolean isHideNoperMember() {
        return this.isHideNoperMember;
    }

    public void setHideNoperMember(boolean hideNoperMember) {
        // The hide setting is the only flag that defaults to true.
        this.isHideNoperMember = hideNoperMember;
    }
}
