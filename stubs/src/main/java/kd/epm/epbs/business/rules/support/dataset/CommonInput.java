// Stand-in for the host platform: rows in memory (Object[] per row) with their columns, as a data set input.
package kd.epm.epbs.business.rules.support.dataset;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;

public class CommonInput implements CustomizedInput {
    private final List<Object[]> rows;
    private final RowMeta rowMeta;

    public CommonInput(List<Object[]> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        return rows.iterator();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public void close() {
    }
}
