/*
 * Holds one sort key of a float area as three plain fields. The sort type decides how orderBy is
 * read. No accessor checks that orderBy or sortOrder fit that type.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;

import kd.epm.emr.common.template.enums.SortTypeEnum;

/**
 * 浮动排序设置: one sort key of a float area. orderBy is a dimension or field number, or a column
 * index for a data sort; sortOrder is "0" ascending, "1" descending, "2" by member tree order.
 */
public class SortDiminfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private SortTypeEnum sortType;
    private String orderBy;
    /**
     * The sort order is a string code rather than an enum, and any string is accepted. Readers
     * must deal with unknown values and with null.
     */
    private String sortOrder;

    public SortTypeEnum getSortType() {
        return sortType;
    }

    public void setSortType(SortTypeEnum sortType) {
        this.sortType = sortType;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
