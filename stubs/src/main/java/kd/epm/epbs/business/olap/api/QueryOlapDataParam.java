// Stand-in for the host platform: the parameters of the cube query API (given as JSON by its caller).
package kd.epm.epbs.business.olap.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryOlapDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, String> fixDim = new LinkedHashMap<>();
    private List<String> showDims = new ArrayList<>();
    private List<String> showMeasures = new ArrayList<>();
    private List<QueryOlapScopeParma> filters = new ArrayList<>();
    private boolean includeName;
    private boolean includeNull;
    private boolean excludeDynaData;

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    public List<String> getShowDims() {
        return showDims;
    }

    public void setShowDims(List<String> showDims) {
        this.showDims = showDims;
    }

    public List<String> getShowMeasures() {
        return showMeasures;
    }

    public void setShowMeasures(List<String> showMeasures) {
        this.showMeasures = showMeasures;
    }

    public List<QueryOlapScopeParma> getFilters() {
        return filters;
    }

    public void setFilters(List<QueryOlapScopeParma> filters) {
        this.filters = filters;
    }

    public boolean isIncludeName() {
        return includeName;
    }

    public void setIncludeName(boolean includeName) {
        this.includeName = includeName;
    }

    public boolean isIncludeNull() {
        return includeNull;
    }

    public void setIncludeNull(boolean includeNull) {
        this.includeNull = includeNull;
    }

    public boolean isExcludeDynaData() {
        return excludeDynaData;
    }

    public void setExcludeDynaData(boolean excludeDynaData) {
        this.excludeDynaData = excludeDynaData;
    }
}
