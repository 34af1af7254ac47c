/*
 * Serializable holder of dimension values and named condition objects used while handling a
 * formula; the constructor seeds the condition "stringBuilder" with an empty StringBuilder for
 * callers to fetch and fill.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 660542976424193543L;

    private Map<String, String> dimMap = new HashMap<>();
    private Map<String, Object> conditions = new HashMap<>();

    public CommonFormulaModel() {
        conditions.put("stringBuilder", new StringBuilder());
    }

    public void addDim(String key, String value) {
        dimMap.put(key, value);
    }

    public Long getDimId(String modelNum, String dimNum) {
        // TODO 维度成员树 目前暂不支持
        return 0L;
    }

    /**
     * The cast is unchecked; a mismatched type fails at the caller's assignment.
     */
    public <T> T getCondition(String key) {
        return (T) conditions.get(key);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    /**
     * Unknown dimension numbers give an empty string.
     */
    public String getDim(String dimNum) {
        return dimMap.containsKey(dimNum) ? dimMap.get(dimNum) : "";
    }
}
