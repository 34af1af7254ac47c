// Stand-in for the host platform: a column of an import template: its number (field key), title and remark.
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

public class Header implements Serializable {
    private static final long serialVersionUID = 1L;
    private String columnNum;
    private String columnName;
    private String columnRemark;

    public Header(String columnNum, String columnName, String columnRemark) {
        this.columnNum = columnNum;
        this.columnName = columnName;
        this.columnRemark = columnRemark;
    }

    public String getColumnNum() {
        return columnNum;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnRemark() {
        return columnRemark;
    }
}
