// Stand-in for the host platform: a dataset row holding its own values.
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class PersistedArrayRow extends AbstractRow {

    private final RowMeta rowMeta;
    private final Object[] values;

    public PersistedArrayRow(RowMeta rowMeta, Object[] values, boolean copy) {
        this.rowMeta = rowMeta;
        this.values = copy ? values.clone() : values;
    }

    public PersistedArrayRow(RowMeta rowMeta, Object[] values) {
        this(rowMeta, values, false);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] values() {
        return values;
    }
}
