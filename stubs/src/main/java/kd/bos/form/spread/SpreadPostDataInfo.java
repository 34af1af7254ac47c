// Stand-in for the host platform: the cell values a spreadsheet posted.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;

public class SpreadPostDataInfo {

    private List<LinkedHashMap<String, Object>> values = new ArrayList<>();

    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<LinkedHashMap<String, Object>> values) {
        this.values = values;
    }
}
