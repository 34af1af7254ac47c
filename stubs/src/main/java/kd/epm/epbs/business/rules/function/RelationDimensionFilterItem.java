// Stand-in for the host platform: a condition on a field of a relational business model (field, operator, values).
package kd.epm.epbs.business.rules.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.epbs.business.rules.enums.FieldConditionEnum;

public class RelationDimensionFilterItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String condition;
    private final List<Object> values;

    public RelationDimensionFilterItem(String name, FieldConditionEnum condition, Object... values) {
        this.name = name;
        this.condition = condition.getCondition();
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public String getName() {
        return name;
    }

    public String getCondition() {
        return condition;
    }

    public List<Object> getValues() {
        return values;
    }
}
