// Stand-in for the host platform: reads the rows of a cube query one by one.
package kd.bos.olap.dataSources;

import java.util.List;

public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int at = -1;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    public boolean next() {
        return ++at < rows.size();
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void getValues(Object[] values) {
        System.arraycopy(rows.get(at), 0, values, 0, Math.min(values.length, fieldCount));
    }

    @Override
    public void close() {
        at = rows.size();
    }
}
