/*
 * Groups the dimension members chosen for the column, row and page areas, each keyed by a Long id
 * and mapped to that id's member list. LinkedHashMap keeps insertion order, so entries come back
 * in the order they were added.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.emr.common.template.EmrDefaultDimMember;

public class MuiltModelParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Capacity 20 only sizes the initial table. Getters hand out the live map, so changes made
     * through them alter this object.
     */
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap = new LinkedHashMap<>(20);
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap = new LinkedHashMap<>(20);
    private LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap = new LinkedHashMap<>(20);

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getColMap() {
        return colMap;
    }

    public void setColMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> colMap) {
        this.colMap = colMap;
    }

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getRowMap() {
        return rowMap;
    }

    public void setRowMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> rowMap) {
        this.rowMap = rowMap;
    }

    public LinkedHashMap<Long, List<EmrDefaultDimMember>> getPageMap() {
        return pageMap;
    }

    public void setPageMap(LinkedHashMap<Long, List<EmrDefaultDimMember>> pageMap) {
        this.pageMap = pageMap;
    }
}
