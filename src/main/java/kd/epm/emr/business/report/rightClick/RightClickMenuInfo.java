/*
 * Serializable node of a right-click menu tree: name, number, its own id and its parent id, an
 * optional action class, and a mutable list of child menus that callers attach with addChild.
 */
package kd.epm.emr.business.report.rightClick;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.epm.emr.report.IReportExtAction;

/**
 * 数据库配置的右键菜单（emr_report_rightclickmenu 一行），子菜单挂在父菜单下；放在全局缓存中
 */
public class RightClickMenuInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String menuName;
    private final String menuNum;
    private final Long parentId;
    private final Long menuId;
    /**
     * Not final, unlike the other fields, so the action class can be set after construction; null
     * until setActionClass is called.
     */
    private Class<IReportExtAction> actionClass;
    /**
     * Created empty with room for four; getChildren returns this same list, so callers see it and
     * can change it directly.
     */
    private final List<RightClickMenuInfo> children = new ArrayList<>(4);

    public RightClickMenuInfo(String name, String number, Long parentId, Long id) {
        this.menuName = name;
        this.menuNum = number;
        // A root menu has no parent: kept as 0 so callers can compare with 0L.
        this.parentId = parentId == null ? Long.valueOf(0L) : parentId;
        this.menuId = id;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuNum() {
        return menuNum;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getMenuId() {
        return menuId;
    }

    public Class<IReportExtAction> getActionClass() {
        return actionClass;
    }

    public void setActionClass(Class<IReportExtAction> actionClass) {
        this.actionClass = actionClass;
    }

    /**
     * Appends without checking for duplicates or that the child's parent id matches this menu's
     * id.
     */
    public void addChild(RightClickMenuInfo child) {
        children.add(child);
    }

    public List<RightClickMenuInfo> getChildren() {
        return children;
    }
}
