// Stand-in for the host platform: tabular SDK data (column names and rows of values), iterated row by row.
package kd.sdk.epm.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EpmData implements Serializable, Iterable<EpmData.Row> {
    private static final long serialVersionUID = 1L;
    private List<String> columns = new ArrayList<>();
    private List<Object[]> data = new ArrayList<>();

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }

    public List<Object[]> getData() {
        return data;
    }

    public void setData(List<Object[]> data) {
        this.data = data;
    }

    public int size() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Iterator<Row> iterator() {
        final Iterator<Object[]> it = data.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(it.next());
            }
        };
    }

    public class Row {
        private final Object[] values;

        Row(Object[] values) {
            this.values = values;
        }

        /** Value of a column; an unknown column throws unless lenient (then null). */
        public Object get(String column, boolean strict) {
            int i = columns.indexOf(column);
            if (i < 0 || i >= values.length) {
                if (strict) {
                    throw new IllegalArgumentException("unknown column: " + column);
                }
                return null;
            }
            return values[i];
        }

        public void set(String column, Object value) {
            int i = columns.indexOf(column);
            if (i < 0 || i >= values.length) {
                throw new IllegalArgumentException("unknown column: " + column);
            }
            values[i] = value;
        }

        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < columns.size() && i < values.length; i++) {
                map.put(columns.get(i), values[i]);
            }
            return map;
        }

        @Override
        public String toString() {
            return toMap().toString();
        }
    }
}
