/*
 * Node in a tree of expanded table members: each node holds the member it expands, its counts, its
 * level and a list of child nodes. It links to its parent through cell flag text rather than by
 * reference. Unlike the expand info record, it also keeps the current child count and is not
 * serializable.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * @Description 表格展开节点
 */
public class TableExpandNode {

    /**
     * 展开成员
     */
    private MemberBean member;

    /**
     * 展开个数
     */
    private int expandCount;

    /**
     * 当前展示个数
     */
    private int childCount;

    /**
     * 展开层级 从第一个维度开始为1 依次累加
     */
    private int expandLevel = 0;

    /**
     * 子节点
     */
    private List<TableExpandNode> children = new ArrayList<>(1);

    /**
     * 单元格标示
     */
    private String cellFlag = "";

    /**
     * 父级单元格标示
     */
    private String parentCellFlag = "";

    public MemberBean getMember() {
        return member;
    }

    public void setMember(MemberBean member) {
        this.member = member;
    }

    public int getExpandCount() {
        return expandCount;
    }

    public void setExpandCount(int expandCount) {
        this.expandCount = expandCount;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public int getExpandLevel() {
        return expandLevel;
    }

    public void setExpandLevel(int expandLevel) {
        this.expandLevel = expandLevel;
    }

    /**
     * Returns the live child list, so adding to it grows this node's subtree directly.
     */
    public List<TableExpandNode> getChildren() {
        return children;
    }

    /**
     * Replacing the list with null makes later walks through getChildren meet null instead of an
     * empty list.
     */
    public void setChildren(List<TableExpandNode> children) {
        this.children = children;
    }

    public String getCellFlag() {
        return cellFlag;
    }

    public void setCellFlag(String cellFlag) {
        this.cellFlag = cellFlag;
    }

    public String getParentCellFlag() {
        return parentCellFlag;
    }

    public void setParentCellFlag(String parentCellFlag) {
        this.parentCellFlag = parentCellFlag;
    }
}
