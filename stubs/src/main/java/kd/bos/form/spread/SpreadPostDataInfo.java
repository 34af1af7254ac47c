// Stand-in for the host platform: the cell values a spreadsheet posted.
package kd.bos.form.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpreadPostDataInfo {

    private List<Map<String, Object>> values = new ArrayList<>();

    public List<Map<String, Object>> getValues() {
        return values;
    }

    public void setValues(List<Map<String, Object>> values) {
        this.values = values;
    }
}
