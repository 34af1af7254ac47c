/*
 * Stores, in serializable form, how one table cell was expanded: its flag, its parent's flag, how
 * many items were expanded and its level. Both flags start as empty strings and both numbers at
 * zero, so a default instance records no expansion.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.io.Serializable;

/**
 * @Description 表格展开收起保存信息
 */
public class TableExpandInfo implements Serializable {

    /**
     * Fixed serial version id that Java serialization compares when it reads stored copies of this
     * class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 展开个数
     */
    private int expandCount = 0;

    /**
     * 单元格标示
     */
    private String cellFlag = "";

    /**
     * 父级单元格标示
     */
    private String parentCellFlag = "";

    /**
     * 展开层级 从第一个维度开始为1 依次累加
     */
    private int expandLevel = 0;

    public TableExpandInfo() {
    }

    /**
     * Argument order differs from field order: the two flags come first, then the count and the
     * level.
     */
    public TableExpandInfo(String cellFlag, String parentCellFlag, int expandCount, int expandLevel) {
        this.cellFlag = cellFlag;
        this.parentCellFlag = parentCellFlag;
        this.expandCount = expandCount;
        this.expandLevel = expandLevel;
    }

    public int getExpandCount() {
        return expandCount;
    }

    public void setExpandCount(int expandCount) {
        this.expandCount = expandCount;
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

    public int getExpandLevel() {
        return expandLevel;
    }

    public void setExpandLevel(int expandLevel) {
        this.expandLevel = expandLevel;
    }
}
