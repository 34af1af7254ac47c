// Stand-in for the host platform: rows of a business-model query, kept in memory and re-readable (resetIterator); a
// relation model's rows know their pk even when the query did not select it.
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;

public class BizResultDataSet extends AbstractDataSet {

    /** Pks of rows that do not carry their "id" field, by row. */
    private final Map<Object[], Object> pks = new IdentityHashMap<>();

    public BizResultDataSet(RowMeta rowMeta, List<Object[]> rows) {
        super(rowMeta, rows);
    }

    /** Rows from maps keyed by field name. */
    public BizResultDataSet(RowMeta rowMeta, Collection<Map<String, Object>> maps) {
        super(rowMeta, toRows(rowMeta, maps));
    }

    /** Takes the rows of another dataset. */
    public BizResultDataSet(DataSet dataSet, RowMeta rowMeta) {
        super(rowMeta, ((AbstractDataSet) dataSet).rows());
        if (dataSet instanceof BizResultDataSet) {
            pks.putAll(((BizResultDataSet) dataSet).pks);
        }
    }

    private static List<Object[]> toRows(RowMeta meta, Collection<Map<String, Object>> maps) {
        List<Object[]> rows = new ArrayList<>(maps.size());
        String[] names = meta.getFieldNames();
        for (Map<String, Object> m : maps) {
            Object[] v = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                v[i] = m.get(names[i]);
            }
            rows.add(v);
        }
        return rows;
    }

    /** The "id" (pk) of one of this result's rows. */
    public Object getPkId(Row row) {
        int i = getRowMeta().getFieldIndex("id", false);
        if (i >= 0) {
            return row.get(i);
        }
        return row instanceof AbstractRow ? pks.get(((AbstractRow) row).values()) : null;
    }

    /** Keeps the pk of a row that does not select it (the query service). */
    public void putPkId(Object[] row, Object pk) {
        pks.put(row, pk);
    }

    @Override
    public DataSet range(int start, int length) {
        BizResultDataSet out = new BizResultDataSet(super.range(start, length), getRowMeta());
        out.pks.putAll(pks);
        return out;
    }

    /** The number of rows fetched (this page). */
    public int getFetchSize() {
        return rows().size();
    }

    public void resetIterator() {
        cursor = 0;
    }

    public Collection<Object[]> getRows() {
        return rows();
    }
}
