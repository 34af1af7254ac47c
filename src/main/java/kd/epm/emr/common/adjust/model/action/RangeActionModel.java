/*
 * Collects ranges as small r/c/rc/cc maps and, when the instruction is built, merges them into a
 * copy of the properties under rangeKey.
 */
package kd.epm.emr.common.adjust.model.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An action applied to cell ranges: its properties plus the ranges collected under the range key.
 */
public class RangeActionModel extends ActionModel {

    private static final String DEFAULT_RANGE_KEY = "range";

    private final String rangeKey;
    private final List<Map<String, Integer>> ranges = new ArrayList<>(8);

    public RangeActionModel(String actionSign) {
        this(actionSign, DEFAULT_RANGE_KEY);
    }

    public RangeActionModel(String actionSign, String rangeKey) {
        super(actionSign);
        this.rangeKey = rangeKey;
    }

    /**
     * Overridden only to narrow the return type, so chained calls keep the RangeActionModel type.
     */
    @Override
    public RangeActionModel setProperties(Map<String, Object> props) {
        super.setProperties(props);
        return this;
    }

    /**
     * Adds the range starting at row r, column c, spanning rc rows and cc columns.
     */
    public void addRange(int r, int c, int rc, int cc) {
        // For example, addRange(2, 0, 1, 5) stores {r=2, c=0, rc=1, cc=5}, which covers row 2,
        // columns 0 to 4.
        Map<String, Integer> range = new LinkedHashMap<>(4);
        range.put("r", r);
        range.put("c", c);
        range.put("rc", rc);
        range.put("cc", cc);
        ranges.add(range);
    }

    @Override
    public Object createInstruction() {
        Map<String, Object> instruction = new LinkedHashMap<>(properties);
        // Put after the properties, so it overwrites any property whose key equals rangeKey. The
        // list is copied, so later addRange calls do not change this instruction.
        instruction.put(rangeKey, new ArrayList<>(ranges));
        return instruction;
    }
}
