/*
 * Wraps a dataset row so it can be read and changed like other rows. Values that are set go into a
 * side map, which is checked before the row on every read and existence test.
 */
package kd.epm.emr.common.adjust.model.row;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * A row of a dataset. Dataset rows are read-only, so values set on it are kept beside the row
 * and win over the row's own values.
 */
public class DataSetRow implements IDynamicRow<Row> {

    private Row row;
    private final Map<String, Object> changed = new HashMap<>(8);

    public DataSetRow(Row row) {
        this.row = row;
    }

    @Override
    public Object get(String propertyName) {
        if (changed.containsKey(propertyName)) {
            return changed.get(propertyName);
        }
        return row.get(propertyName);
    }

    @Override
    public void set(String propertyName, Object value) {
        changed.put(propertyName, value);
    }

    @Override
    public boolean containsProperty(String propertyName) {
        if (changed.containsKey(propertyName)) {
            return true;
        }
        // A field counts as present when reading it from the row does not throw.
        try {
            row.get(propertyName);
            return true;
        } catch (RuntimeException e) {
            // the dataset has no such field
            return false;
        }
    }

    @Override
    public Row getData() {
        return row;
    }

    @Override
    public void setData(Row data) {
        this.row = data;
        // The changes belonged to the previous row, so they are dropped when the row is swapped.
        changed.clear();
    }

    @Override
    public String getAlgoKey() {
        return "";
    }

    @Override
    public IDynamicRow<Row> copy(boolean deep) {
        // The copy shares the underlying row but gets its own copy of the changes, so later sets
        // on either side stay separate. The deep flag makes no difference here.
        DataSetRow copy = new DataSetRow(row);
        copy.changed.putAll(changed);
        return copy;
    }
}
