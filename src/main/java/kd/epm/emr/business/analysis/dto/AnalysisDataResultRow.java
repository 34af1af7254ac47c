/*
 * One result row holding values in query-field order. It is read by position, or by field name
 * once the owning result has passed in its name-to-index map.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisDataResultRow implements Serializable {

    /**
     * 数据行的数据
     */
    private List<Object> valueList = new ArrayList<>(1);
    // 关联的查询字段名和序号map
    private Map<String, Integer> selectFieldMap = new HashMap<>(1);

    public AnalysisDataResultRow() {
    }

    public AnalysisDataResultRow(List<Object> valueList) {
        this.valueList = valueList;
    }

    public List<Object> getValueList() {
        return valueList;
    }

    public void setValueList(List<Object> valueList) {
        this.valueList = valueList;
    }

    public void setSelectFieldMap(Map<String, Integer> selectFieldMap) {
        this.selectFieldMap = selectFieldMap;
    }

    /**
     * 获取度量，取第一个值
     */
    public Object getMeasure() {
        // Returns null for an empty row instead of throwing.
        if (this.valueList.size() == 0) {
            return null;
        }
        return this.valueList.get(0);
    }

    /**
     * 按序号取值，0开始
     */
    public Object getValue(int index) {
        // Only an empty list yields null. On a non-empty list an index out of range throws
        // IndexOutOfBoundsException from List.get.
        if (this.valueList.size() == 0) {
            return null;
        }
        return this.valueList.get(index);
    }

    /**
     * 按查询字段名取值
     */
    public Object getValue(String field) {
        // Until setSelectFieldMap is called the map is empty, so every name lookup returns null. A
        // mapped name goes through getValue(int), e.g. index 2 reads the third value.
        Integer index = this.selectFieldMap.get(field);
        if (index == null) {
            return null;
        }
        return this.getValue(index.intValue());
    }
}
