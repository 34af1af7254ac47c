// Stand-in for the host platform: one relation-model row (values by column position; "id" is the pk).
package kd.epm.epbs.business.relation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.epm.epbs.business.relation.IRdQueryService;
import stubhost.Values;

public class RdRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RdResultSetMetaData metaData;
    private final List<Object> values;
    private int index;

    public RdRow(RdResultSetMetaData metaData, List<Object> values) {
        this.metaData = metaData;
        this.values = values;
    }

    public static RdResultSetMetaData buildMetaData(List<String> names) {
        RdResultSetMetaData m = new RdResultSetMetaData();
        List<RdColumn> cols = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            cols.add(new RdColumn(names.get(i), i, null));
        }
        m.setColMetaDatas(cols);
        return m;
    }

    /** A row from a dataset row, its values placed by the metadata's column names. */
    public static RdRow buildRow(AbstractRow row, RowMeta rowMeta, RdResultSetMetaData metaData) {
        List<Object> v = new ArrayList<>();
        for (RdColumn c : metaData.getColMetaDatas()) {
            while (v.size() <= c.getColIndex()) {
                v.add(null);
            }
            int i = rowMeta.getFieldIndex(c.getMdName(), false);
            v.set(c.getColIndex(), i < 0 ? null : row.values()[i]);
        }
        return new RdRow(metaData, v);
    }

    public RdResultSetMetaData getMetaData() {
        return metaData;
    }

    public Object getValue(int index) {
        return index < values.size() ? values.get(index) : null;
    }

    public Object get(String name) {
        int i = metaData.indexOf(name);
        return i < 0 || i >= values.size() ? null : values.get(i);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getPkId() {
        return Values.toLong(get(IRdQueryService.ID_FIELD));
    }

    public Object[] toArray() {
        return values.toArray();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
