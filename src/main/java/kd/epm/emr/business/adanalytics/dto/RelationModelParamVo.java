/*
 * Id-only counterpart of RelationModelParam: each area (row, column, page, hidden, value) is a
 * list of Long ids, plus the value-area flag, type, index and filter. The two constructors differ
 * only in whether valAreaType and valIndex are passed. Both store the given list and filter
 * references directly, so null arguments replace the non-null defaults.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelationModelParamVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> rowIds = new ArrayList<>(20);
    private List<Long> colIds = new ArrayList<>(20);
    private List<Long> pageIds = new ArrayList<>(20);
    private List<Long> hideIds = new ArrayList<>(20);
    private List<Long> valIds = new ArrayList<>(20);
    /**
     * Defaults match RelationModelParam: value area in the columns, and -1 for both type and
     * index.
     */
    private boolean valIsInCol = true;
    private int valAreaType = -1;
    private int valIndex = -1;

    /**
     * Starts as an empty FiltersResult, so getFiltersResult stays non-null unless a constructor or
     * setter passes null.
     */
    private FiltersResult filtersResult = new FiltersResult();

    public RelationModelParamVo() {
    }

    /**
     * Leaves valAreaType and valIndex at their -1 defaults; every other field is overwritten with
     * the arguments.
     */
    public RelationModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds, List<Long> hideIds, List<Long> valIds, boolean valIsInCol,
                                FiltersResult filtersResult) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
        this.hideIds = hideIds;
        this.valIds = valIds;
        this.valIsInCol = valIsInCol;
        this.filtersResult = filtersResult;
    }

    /**
     * Assigns every field from the arguments, replacing all defaults.
     */
    public RelationModelParamVo(List<Long> rowIds, List<Long> colIds, List<Long> pageIds, List<Long> hideIds, List<Long> valIds, boolean valIsInCol, int valAreaType, int valIndex, FiltersResult filtersResult) {
        this.rowIds = rowIds;
        this.colIds = colIds;
        this.pageIds = pageIds;
        this.hideIds = hideIds;
        this.valIds = valIds;
        this.valIsInCol = valIsInCol;
        this.valAreaType = valAreaType;
        this.valIndex = valIndex;
        this.filtersResult = filtersResult;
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

    public List<Long> getHideIds() {
        return hideIds;
    }

    public void setHideIds(List<Long> hideIds) {
        this.hideIds = hideIds;
    }

    public List<Long> getValIds() {
        return valIds;
    }

    public void setValIds(List<Long> valIds) {
        this.valIds = valIds;
    }

    public boolean isValIsInCol() {
        return valIsInCol;
    }

    public void setValIsInCol(boolean valIsInCol) {
        this.valIsInCol = valIsInCol;
    }

    public FiltersResult getFiltersResult() {
        return filtersResult;
    }

    public void setFiltersResult(FiltersResult filtersResult) {
        this.filtersResult = filtersResult;
    }

    public int getValIndex() {
        return valIndex;
    }

    public void setValIndex(int valIndex) {
        this.valIndex = valIndex;
    }

    public void setValAreaType(int valAreaType) {
        this.valAreaType = valAreaType;
    }

    public int getValAreaType() {
        return valAreaType;
    }
}
