// Stand-in for the host platform: collects rows to save into a cube; flush() stores them.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public abstract class OlapDataWriter implements AutoCloseable {

    private final List<Object[]> pending = new ArrayList<>();

    public void setValues(Object[] values) {
        pending.add(values.clone());
    }

    public void flush() {
        store(new ArrayList<>(pending));
        pending.clear();
    }

    protected abstract void store(List<Object[]> rows);

    @Override
    public void close() {
        flush();
    }
}
