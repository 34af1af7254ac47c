// Stand-in for the host platform: the in-memory dataset. Rows are Object[] in a list; operations build new datasets.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import stubhost.data.AlgoExpr;

public abstract class AbstractDataSet implements DataSet {

    protected RowMeta rowMeta;
    protected List<Object[]> rows;
    protected int cursor;

    protected AbstractDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    private static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new AbstractDataSet(meta, rows) {
        };
    }

    /** All rows (not only those not yet iterated). */
    public List<Object[]> rows() {
        return rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new PersistedArrayRow(rowMeta, rows.get(cursor++));
    }

    public InnerRowIterator iterator() {
        return new InnerRowIterator() {
            public boolean hasNext() {
                return AbstractDataSet.this.hasNext();
            }

            public Row next() {
                return AbstractDataSet.this.next();
            }
        };
    }

    public void close() {
        cursor = rows.size();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet filter(String expr) {
        AlgoExpr e = AlgoExpr.parse(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (e.test(rowMeta, r)) {
                out.add(r);
            }
        }
        return of(rowMeta, out);
    }

    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : rows) {
            seen.putIfAbsent(Arrays.asList(r), r);
        }
        return of(rowMeta, new ArrayList<>(seen.values()));
    }

    public DataSet limit(int start, int length) {
        return range(start, length);
    }

    public DataSet range(int start, int length) {
        int from = Math.min(Math.max(0, start), rows.size());
        int to = Math.min(rows.size(), from + Math.max(0, length));
        return of(rowMeta, new ArrayList<>(rows.subList(from, to)));
    }

    // ---- group by ----

    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    /** Rows grouped by the key fields (first-seen order), each sum field summed as a decimal (nulls skipped). */
    private final class Grouping implements GroupbyDataSet {
        final String[] keys;
        final List<String> sums = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            int[] ki = new int[keys.length];
            int[] si = new int[sums.size()];
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < ki.length; i++) {
                ki[i] = rowMeta.getFieldIndex(keys[i]);
                fields.add(rowMeta.getField(ki[i]));
            }
            for (int j = 0; j < si.length; j++) {
                si[j] = rowMeta.getFieldIndex(sums.get(j));
                fields.add(new Field(rowMeta.getFieldName(si[j]), DataType.BigDecimalType));
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> key = new ArrayList<>(ki.length);
                for (int i : ki) {
                    key.add(r[i]);
                }
                Object[] acc = groups.get(key);
                if (acc == null) {
                    acc = new Object[ki.length + si.length];
                    for (int i = 0; i < ki.length; i++) {
                        acc[i] = r[ki[i]];
                    }
                    groups.put(key, acc);
                }
                for (int j = 0; j < si.length; j++) {
                    BigDecimal v = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, r[si[j]]);
                    if (v != null) {
                        int at = ki.length + j;
                        acc[at] = acc[at] == null ? v : ((BigDecimal) acc[at]).add(v);
                    }
                }
            }
            return of(new RowMeta(fields.toArray(new Field[0])), new ArrayList<>(groups.values()));
        }
    }

    // ---- join ----

    public JoinDataSet join(DataSet other, JoinType type) {
        return new Joining((AbstractDataSet) other, type);
    }

    private final class Joining implements JoinDataSet {
        final AbstractDataSet right;
        final JoinType type;
        final List<String[]> on = new ArrayList<>();
        String[] leftSel;
        String[] rightSel;

        Joining(AbstractDataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(new String[]{leftField, rightField});
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftSel = leftFields;
            this.rightSel = rightFields;
            return this;
        }

        private List<String[]> sel(String[] names, RowMeta meta) {
            List<String[]> out = new ArrayList<>();
            for (String n : names == null ? meta.getFieldNames() : names) {
                out.addAll(AlgoExpr.splitSelect(n));
            }
            return out;
        }

        public DataSet finish() {
            RowMeta lm = rowMeta;
            RowMeta rm = right.rowMeta;
            int[] li = new int[on.size()];
            int[] ri = new int[on.size()];
            for (int i = 0; i < on.size(); i++) {
                li[i] = lm.getFieldIndex(on.get(i)[0]);
                ri[i] = rm.getFieldIndex(on.get(i)[1]);
            }
            List<String[]> ls = sel(leftSel, lm);
            List<String[]> rs = sel(rightSel, rm);
            List<Field> fields = new ArrayList<>();
            int[] lo = new int[ls.size()];
            int[] ro = new int[rs.size()];
            for (int i = 0; i < lo.length; i++) {
                lo[i] = lm.getFieldIndex(ls.get(i)[0]);
                fields.add(new Field(ls.get(i)[1] != null ? ls.get(i)[1] : lm.getField(lo[i]).getName(), lm.getField(lo[i]).getDataType()));
            }
            for (int i = 0; i < ro.length; i++) {
                ro[i] = rm.getFieldIndex(rs.get(i)[0]);
                fields.add(new Field(rs.get(i)[1] != null ? rs.get(i)[1] : rm.getField(ro[i]).getName(), rm.getField(ro[i]).getDataType()));
            }
            Map<List<String>, List<Object[]>> index = new HashMap<>();
            for (Object[] r : right.rows) {
                index.computeIfAbsent(key(r, ri), k -> new ArrayList<>()).add(r);
            }
            Set<Object[]> matchedRight = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows) {
                List<Object[]> hits = index.get(key(l, li));
                if (hits != null) {
                    for (Object[] r : hits) {
                        out.add(combine(l, lo, r, ro));
                        matchedRight.add(r);
                    }
                } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                    out.add(combine(l, lo, null, ro));
                }
            }
            if (type == JoinType.RIGHT || type == JoinType.FULL) {
                for (Object[] r : right.rows) {
                    if (!matchedRight.contains(r)) {
                        out.add(combine(null, lo, r, ro));
                    }
                }
            }
            return of(new RowMeta(fields.toArray(new Field[0])), out);
        }

        // Keys compare by text so that 1L joins "1"; a null key matches nothing.
        private List<String> key(Object[] r, int[] idx) {
            List<String> k = new ArrayList<>(idx.length);
            for (int i : idx) {
                Object v = r[i];
                if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).stripTrailingZeros().toPlainString();
                }
                k.add(v == null ? "\u0000null" + System.identityHashCode(r) : v.toString());
            }
            return k;
        }

        private Object[] combine(Object[] l, int[] lo, Object[] r, int[] ro) {
            Object[] v = new Object[lo.length + ro.length];
            for (int i = 0; i < lo.length; i++) {
                v[i] = l == null ? null : l[lo[i]];
            }
            for (int i = 0; i < ro.length; i++) {
                v[lo.length + i] = r == null ? null : r[ro[i]];
            }
            return v;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(rowMeta.toString());
        for (Object[] r : rows) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
