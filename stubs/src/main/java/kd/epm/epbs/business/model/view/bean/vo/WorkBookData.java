// Stand-in for the host platform: the rows of an import sheet: a head (column key -> index) and rows (index -> text); rows given as
// field maps (SDK) are laid out the same way.
package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;

public class WorkBookData implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Integer> headIndexMap = new LinkedHashMap<>();
    private List<Map<Integer, String>> rows = new ArrayList<>();
    private ValidResult<String> validResult = new ValidResult<>();

    public Map<String, Integer> getHeadIndexMap() {
        return headIndexMap;
    }

    public void setHeadIndexMap(Map<String, Integer> headIndexMap) {
        this.headIndexMap = headIndexMap;
    }

    public List<Map<Integer, String>> getRows() {
        return rows;
    }

    public void setRows(List<Map<Integer, String>> rows) {
        this.rows = rows;
    }

    /** Lays the field maps out as head and rows (columns in first-seen order). */
    public void setFieldDataList(List<Map<String, Object>> fieldDataList) {
        headIndexMap = new LinkedHashMap<>();
        rows = new ArrayList<>();
        for (Map<String, Object> data : fieldDataList) {
            Map<Integer, String> row = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Integer idx = headIndexMap.computeIfAbsent(e.getKey(), k -> headIndexMap.size());
                if (e.getValue() != null) {
                    row.put(idx, String.valueOf(e.getValue()));
                }
            }
            rows.add(row);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public ValidResult<String> getValidResult() {
        return validResult;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setValidResult(ValidResult validResult) {
        this.validResult = validResult;
    }
}
