// Stand-in for the host platform: what a tree shows (fields, order, filters, text style) and its focused node.
package kd.epm.epbs.common.tree;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class TreeContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
    private String selectFields;
    private String orderby;
    private QFilter[] qFilters;
    private String focusTreeId;

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }
}
