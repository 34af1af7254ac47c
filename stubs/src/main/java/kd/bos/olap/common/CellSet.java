// Stand-in for the host platform: cube cell values to save, by members of the given dimensions and by measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    private final Map<MembersKey, Object[]> cells = new LinkedHashMap<>();
    private boolean fromQuery;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
    }

    public String[] getDimensions() {
        return dimensions.clone();
    }

    public String[] getMeasures() {
        return measures.clone();
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void set(String[] members, String measure, Object value) {
        set(new MembersKey(members), measure, value);
    }

    public void set(MembersKey key, String measure, Object value) {
        cells.computeIfAbsent(key, k -> new Object[measures.length])[measureIndex(measure)] = value;
    }

    public Object get(String[] members, String measure) {
        Object[] v = cells.get(new MembersKey(members));
        return v == null ? null : v[measureIndex(measure)];
    }

    /** The cells set for a measure, as (members, value). */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        int m = measureIndex(measure);
        List<Pair<MembersKey, Object>> out = new ArrayList<>(cells.size());
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            out.add(new Pair<>(e.getKey(), e.getValue()[m]));
        }
        return out.iterator();
    }

    /** As getMetricEntries; remove() takes the cell out of the set (it is not saved). */
    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        int m = measureIndex(measure);
        Iterator<Map.Entry<MembersKey, Object[]>> it = cells.entrySet().iterator();
        return new Iterator<Pair<MembersKey, Object>>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Pair<MembersKey, Object> next() {
                Map.Entry<MembersKey, Object[]> e = it.next();
                return new Pair<>(e.getKey(), e.getValue()[m]);
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    /** Every cell as (members..., measure values...). */
    public List<Object[]> rows() {
        List<Object[]> out = new ArrayList<>(cells.size());
        for (Map.Entry<MembersKey, Object[]> e : cells.entrySet()) {
            Object[] r = Arrays.copyOf(e.getKey().toArray(), dimensions.length + measures.length, Object[].class);
            System.arraycopy(e.getValue(), 0, r, dimensions.length, measures.length);
            out.add(r);
        }
        return out;
    }

    public int getCount() {
        return cells.size();
    }

    private int measureIndex(String measure) {
        for (int i = 0; i < measures.length; i++) {
            if (measures[i].equalsIgnoreCase(measure)) {
                return i;
            }
        }
        throw new IllegalArgumentException("measure " + measure + " is not in " + Arrays.toString(measures));
    }

    /** Sets the value of the first measure. */
    public void set(String[] members, Object value) {
        set(members, measures[0], value);
    }
}
