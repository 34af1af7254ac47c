// Stand-in for the host platform: a cube query: dimensions to show, measures, member filters.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelectCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private boolean excludeNull;
    private boolean excludeDynamicCalcResult;
    private int top;

    public SelectCommandInfo() {
    }

    public SelectCommandInfo(List<String> dimensions, List<String> measures, List<DimensionFilterItem> filter) {
        this.dimensions = new ArrayList<>(dimensions);
        this.measures = new ArrayList<>(measures);
        this.filter = new ArrayList<>(filter);
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public void addDims(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addMeasures(String[] measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void addFilter(String dimension, String[] members) {
        filter.add(new DimensionFilterItem(dimension, new ArrayList<>(Arrays.asList(members))));
    }

    /** The filters as dimension -> members (several filters on one dimension intersect). */
    public Map<String, List<String>> filterMap() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (DimensionFilterItem f : filter) {
            List<String> old = m.get(f.getName());
            List<String> now = new ArrayList<>(f.getValues());
            if (old != null) {
                now.retainAll(old);
            }
            m.put(f.getName(), now);
        }
        return m;
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    public void setExcludeDynamicCalcResult(boolean excludeDynamicCalcResult) {
        this.excludeDynamicCalcResult = excludeDynamicCalcResult;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
