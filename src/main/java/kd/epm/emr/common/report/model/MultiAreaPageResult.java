/*
 * Collects the paging state of every floating area of a report under its area id. It also holds
 * the shared page size, the first-load flag and which area currently shows the paging bar.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.common.report.param.ReportParmProvider;

/** Paging state of all floating areas of a report, by area id. */
public class MultiAreaPageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap, so iterating the areas follows the order they were added.
     */
    private final Map<String, AreaPageResult> areaPageResultMap = new LinkedHashMap<>();
    /**
     * The page size is read once per instance, from the system property
     * emr.param.EMR001.singlePageSize or else 500. Changing the property later does not affect
     * existing instances.
     */
    private int pageSize = ReportParmProvider.getEMR001VO().getSinglePageSize();
    /** Not yet shown with paging (first load). */
    private boolean notExit = true;
    /** The area whose paging bar is shown. */
    private String floatAreaId;

    public AreaPageResult getAreaPageResult(String areaId) {
        return areaPageResultMap.get(areaId);
    }

    public void addAreaPageResultMap(String areaId, AreaPageResult areaPageResult) {
        // Adding a second result for the same area id replaces the first.
        areaPageResultMap.put(areaId, areaPageResult);
    }

    /**
     * Returns the removed result, or null if the area was not present.
     */
    public AreaPageResult removeAreaPageResult(String areaId) {
        return areaPageResultMap.remove(areaId);
    }

    public Map<String, AreaPageResult> getAreaPageResultMap() {
        // This is the live map, so changes made through it change this object.
        return areaPageResultMap;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isNotExit() {
        return notExit;
    }

    public void setNotExit(boolean notExit) {
        this.notExit = notExit;
    }

    public String getFloatAreaId() {
        return floatAreaId;
    }

    public void setFloatAreaId(String floatAreaId) {
        this.floatAreaId = floatAreaId;
    }
}
