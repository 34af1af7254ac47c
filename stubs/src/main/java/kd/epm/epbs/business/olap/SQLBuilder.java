// Stand-in for the host platform: a cube query: dimensions to show, measures, member filters and options.
package kd.epm.epbs.business.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SQLBuilder {

    private final String cube;
    private long modelId;
    private final List<String> selectFields = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final Map<String, String[]> filters = new LinkedHashMap<>();
    private boolean mddx;
    private boolean includeNull;
    private boolean excludeNullData;
    private boolean excludeDynaData;

    public SQLBuilder(String cube) {
        this.cube = cube;
    }

    public String getCube() {
        return cube;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public void addSelectField(String... fields) {
        selectFields.addAll(Arrays.asList(fields));
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void addMeasures(String... measures) {
        this.measures.addAll(Arrays.asList(measures));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void addFilter(String dim, String... members) {
        filters.put(dim, members);
    }

    public String[] getFilter(String dim) {
        return filters.get(dim);
    }

    /** The filters as dimension -> members. */
    public Map<String, List<String>> filterMap() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        filters.forEach((k, v) -> m.put(k, Arrays.asList(v)));
        return m;
    }

    public void setMddx(boolean mddx) {
        this.mddx = mddx;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeNullData() {
        return excludeNullData || !includeNull;
    }

    public void setExcludeNullData(boolean excludeNullData) {
        this.excludeNullData = excludeNullData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("select ").append(selectFields).append(' ').append(measures)
                .append(" from ").append(cube);
        filters.forEach((k, v) -> sb.append(" where ").append(k).append(" in ").append(Arrays.toString(v)));
        return sb.toString();
    }
}
