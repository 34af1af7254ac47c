// Stand-in for the host platform: one member row of an import: its sheet index and field values (column key -> text).
package kd.epm.epbs.business.model.view.bean.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemberExcelVO implements IMemberVO, Serializable {
    private static final long serialVersionUID = 1L;
    private int index;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public String get(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public String getNumber() {
        return get("number");
    }

    public String getName() {
        return get("name");
    }

    public String getParentNumber() {
        return get("parent.number");
    }
}
