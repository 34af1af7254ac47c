// Stand-in for the host platform: a dimension limited to some members.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem {

    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values == null ? new ArrayList<>() : values;
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + " in " + values;
    }
}
