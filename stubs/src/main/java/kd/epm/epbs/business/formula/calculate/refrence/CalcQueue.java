// Stand-in for the host platform: the values of a formula over a cell area (a queue of values); its value is the first one.
package kd.epm.epbs.business.formula.calculate.refrence;

import java.util.ArrayList;
import java.util.List;

public class CalcQueue {
    private final List<Object> values = new ArrayList<>();

    public void add(Object value) {
        values.add(value);
    }

    public List<Object> getValues() {
        return values;
    }

    public Object getValue() {
        return values.isEmpty() ? null : values.get(0);
    }
}
