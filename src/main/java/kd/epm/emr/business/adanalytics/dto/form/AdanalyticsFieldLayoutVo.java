/*
 * Groups the field items of an analysis layout into three lists: columns, rows and page. Each list
 * starts empty with capacity 1, so a default instance is an empty layout. Its getters do not
 * return null unless a caller sets null through the constructor or a setter.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdanalyticsFieldLayoutVo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<AdanalyticsFieldItemVo> colList = new ArrayList<>(1);
    private List<AdanalyticsFieldItemVo> rowList = new ArrayList<>(1);
    private List<AdanalyticsFieldItemVo> pageList = new ArrayList<>(1);

    public AdanalyticsFieldLayoutVo() {
    }

    /**
     * Stores the three lists as given without copying them, so later changes the caller makes to
     * those lists show up in this object.
     */
    public AdanalyticsFieldLayoutVo(List<AdanalyticsFieldItemVo> colList, List<AdanalyticsFieldItemVo> rowList, List<AdanalyticsFieldItemVo> pageList) {
        this.colList = colList;
        this.rowList = rowList;
        this.pageList = pageList;
    }

    public List<AdanalyticsFieldItemVo> getColList() {
        return colList;
    }

    public void setColList(List<AdanalyticsFieldItemVo> colList) {
        this.colList = colList;
    }

    public List<AdanalyticsFieldItemVo> getRowList() {
        return rowList;
    }

    public void setRowList(List<AdanalyticsFieldItemVo> rowList) {
        this.rowList = rowList;
    }

    public List<AdanalyticsFieldItemVo> getPageList() {
        return pageList;
    }

    public void setPageList(List<AdanalyticsFieldItemVo> pageList) {
        this.pageList = pageList;
    }
}
