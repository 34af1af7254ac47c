// Stand-in for the host platform: creates in-memory datasets (from rows, inputs or a builder).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;

public class Algo implements Environment {

    private final String key;

    protected Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new CollectionDataSet(this, rows, rowMeta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new CollectionDataSet(this, list, rowMeta);
    }

    /** Reads the inputs (CustomizedInput) one after the other; they must share their columns. */
    public DataSet createDataSet(Input... inputs) {
        List<Object[]> list = new ArrayList<>();
        RowMeta meta = null;
        for (Input in : inputs) {
            CustomizedInput ci = (CustomizedInput) in;
            if (meta == null) {
                meta = ci.getRowMeta();
            }
            ci.createIterator().forEachRemaining(list::add);
        }
        return new CollectionDataSet(this, list, meta == null ? new RowMeta(new Field[0]) : meta);
    }

    public DataSetBuilder createDataSetBuilder(final RowMeta rowMeta) {
        final List<Object[]> rows = new ArrayList<>();
        return new DataSetBuilder() {
            public DataSetBuilder append(Object[] values) {
                rows.add(values);
                return this;
            }

            public DataSetBuilder append(Row row) {
                Object[] v = new Object[row.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = row.get(i);
                }
                return append(v);
            }

            public DataSet build() {
                return new CollectionDataSet(Algo.this, new ArrayList<>(rows), rowMeta);
            }
        };
    }
}
