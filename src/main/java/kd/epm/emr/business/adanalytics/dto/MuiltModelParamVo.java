/*
 * Id-only form of the multi-model selection, holding row, column and page ids as plain lists with
 * no member details. The three-argument constructor keeps the given list references, which may be
 * null, in place of the empty defaults.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MuiltModelParamVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Capacity 20 is an initial size, not a limit.
     */
    private List<Long> rowIds = new ArrayList<>(20);
    private List<Long> colIds = new ArrayList<>(20);
    private List<Long> pageIds = new ArrayList<>(20);

    public MuiltModelParamVo() {
    }

    public MuiltModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
    }

    public List<Long> getRowIds() {
        return rowIds;
    }

    public void setRowIds(List<Long> rowIds) {
        this.rowIds = rowIds;
    }

    public List<Long> getColIds() {
        return colIds;
    }

    public void setColIds(List<Long> colIds) {
        this.colIds = colIds;
    }

    public List<Long> getPageIds() {
        return pageIds;
    }

    public void setPageIds(List<Long> pageIds) {
        this.pageIds = pageIds;
    }
}
