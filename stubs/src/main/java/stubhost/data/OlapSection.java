// Stand-in for the host platform: OLAP cube cells, data file section "cube":
// {"<cube number>": [ {"<dimension>": "<member number>", ..., "<measure>": value}, ... ]}. The cells are the rows of the
// business-data section under the cube number (so business-model queries see them). Queries filter cells by members
// and sum the measures over the dimensions not selected; saves set cell values; calculations compute cells.
package stubhost.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import stubhost.Section;
import stubhost.Store;
import stubhost.Values;

public class OlapSection implements Section {

    private final Map<String, Map<String, List<Map<String, Object>>>> changes = new LinkedHashMap<>();
    private final Map<String, Set<String>> measures = new LinkedHashMap<>();
    private static final Pattern V = Pattern.compile("V\\(\"([^\"]*)\"\\)");

    public static OlapSection get() {
        return (OlapSection) Store.section("cube");
    }

    @Override
    public String key() {
        return "cube";
    }

    @Override
    public void load(Object json) {
        BizDataSection.get().load(json);
    }

    /** The live cells of a cube (call under the lock of the business-data section). */
    private static List<Map<String, Object>> cells(String cube) {
        return BizDataSection.get().rows(cube);
    }

    @Override
    public synchronized Object changes() {
        return changes;
    }

    @Override
    public synchronized void clear() {
        changes.clear();
        measures.clear();
    }

    /**
     * Rows of (selected dimension members..., measure values...) over the cells whose members pass the filters
     * (dimension -> allowed members); measures are summed over the dimensions not selected.
     */
    public List<Object[]> query(String cube, List<String> dims, List<String> measures,
                                Map<String, ? extends Collection<String>> filters, boolean excludeNull) {
        synchronized (BizDataSection.get()) {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Map<String, Object> cell : cells(cube)) {
                if (!matches(cell, filters)) {
                    continue;
                }
                List<Object> key = new ArrayList<>();
                for (String d : dims) {
                    key.add(BizDataSection.value(cell, d));
                }
                Object[] row = groups.get(key);
                if (row == null) {
                    row = new Object[dims.size() + measures.size()];
                    for (int i = 0; i < dims.size(); i++) {
                        row[i] = key.get(i);
                    }
                    groups.put(key, row);
                }
                for (int j = 0; j < measures.size(); j++) {
                    Object v = BizDataSection.value(cell, measures.get(j));
                    int at = dims.size() + j;
                    if (v == null) {
                        continue;
                    }
                    BigDecimal n = Values.toDecimal(v);
                    if (n == null || !(v instanceof Number) && !isNumeric(v)) {
                        row[at] = v;
                    } else {
                        row[at] = row[at] == null ? n : ((BigDecimal) DataType.convertValue(DataType.BigDecimalType, row[at])).add(n);
                    }
                }
            }
            List<Object[]> out = new ArrayList<>(groups.values());
            if (excludeNull) {
                out.removeIf(r -> {
                    for (int j = dims.size(); j < r.length; j++) {
                        if (r[j] != null) {
                            return false;
                        }
                    }
                    return true;
                });
            }
            return out;
        }
    }

    private static boolean isNumeric(Object v) {
        return v.toString().trim().matches("-?\\d+(\\.\\d+)?([eE]-?\\d+)?");
    }

    private static boolean matches(Map<String, Object> cell, Map<String, ? extends Collection<String>> filters) {
        if (filters == null) {
            return true;
        }
        for (Map.Entry<String, ? extends Collection<String>> f : filters.entrySet()) {
            if (f.getValue() == null || f.getValue().isEmpty()) {
                continue;
            }
            Object v = BizDataSection.value(cell, f.getKey());
            if (v == null || !f.getValue().contains(v.toString())) {
                return false;
            }
        }
        return true;
    }

    /** Sets the measures of the cell with these members (fixed + row members); a cell with no value left is removed. */
    public int save(String cube, Map<String, String> fixed, List<String> dims, List<String> measures, List<Object[]> rows) {
        synchronized (BizDataSection.get()) {
            List<Map<String, Object>> cells = cells(cube);
            for (String m : measures) {
                addMeasure(cube, m);
            }
            int n = 0;
            for (Object[] r : rows) {
                Map<String, Object> key = new LinkedHashMap<>(fixed);
                for (int i = 0; i < dims.size(); i++) {
                    key.put(dims.get(i), r[i] == null ? null : r[i].toString());
                }
                Map<String, Object> cell = find(cells, key);
                boolean fresh = cell == null;
                if (fresh) {
                    cell = new LinkedHashMap<>(key);
                }
                for (int j = 0; j < measures.size(); j++) {
                    BizDataSection.put(cell, measures.get(j), dims.size() + j < r.length ? r[dims.size() + j] : null);
                }
                boolean empty = true;
                for (Map.Entry<String, Object> e : cell.entrySet()) {
                    if (!key.containsKey(e.getKey()) && e.getValue() != null) {
                        empty = false;
                    }
                }
                if (empty) {
                    if (!fresh) {
                        cells.remove(cell);
                        record(cube, "deleted", cell);
                        n++;
                    }
                    continue;
                }
                if (fresh) {
                    cells.add(cell);
                }
                record(cube, fresh ? "inserted" : "updated", cell);
                n++;
            }
            return n;
        }
    }

    private static Map<String, Object> find(List<Map<String, Object>> cells, Map<String, Object> key) {
        for (Map<String, Object> c : cells) {
            boolean same = true;
            for (Map.Entry<String, Object> k : key.entrySet()) {
                Object v = BizDataSection.value(c, k.getKey());
                if (v == null ? k.getValue() != null : !v.toString().equals(k.getValue())) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return c;
            }
        }
        return null;
    }

    /** The measures of a cube: those created or saved, and the numeric fields of its loaded cells. */
    public Set<String> measures(String cube) {
        synchronized (BizDataSection.get()) {
            Set<String> out = new TreeSet<>(measures.getOrDefault(cube, new TreeSet<>()));
            for (Map<String, Object> cell : cells(cube)) {
                for (Map.Entry<String, Object> e : cell.entrySet()) {
                    if (e.getValue() instanceof Number) {
                        out.add(e.getKey());
                    }
                }
            }
            return out;
        }
    }

    public synchronized void addMeasure(String cube, String measure) {
        measures.computeIfAbsent(cube, k -> new TreeSet<>()).add(measure);
    }

    /** The members of a dimension that some cell of the cube uses. */
    public Set<String> members(String cube, String dim) {
        synchronized (BizDataSection.get()) {
            Set<String> out = new TreeSet<>();
            for (Map<String, Object> cell : cells(cube)) {
                Object v = BizDataSection.value(cell, dim);
                if (v != null) {
                    out.add(v.toString());
                }
            }
            return out;
        }
    }

    /**
     * Runs a calculation: for each cell the filters keep ("Metric": the measures), the expression (V("dim@member,..")
     * = the measure of that cell with those members instead, missing = 0) is written into that cell with the left's
     * members instead. Cells whose V cells are all missing are skipped.
     */
    public int compute(String cube, ComputingCommandInfo command) {
        synchronized (BizDataSection.get()) {
            Map<String, List<String>> filters = new LinkedHashMap<>();
            for (DimensionFilterItem f : command.getFilter()) {
                filters.put(f.getName(), f.getValues());
            }
            List<String> metrics = filters.remove("Metric");
            List<String> measures = command.getMainMeaName() != null ? Collections.singletonList(command.getMainMeaName())
                    : metrics != null ? metrics : new ArrayList<>(measures(cube));
            Set<String> all = measures(cube);
            List<Map<String, Object>> cells = new ArrayList<>(cells(cube));
            int n = 0;
            for (FelLambdaExpressionItem item : command.getExpressionItems()) {
                Map<String, String> left = members(item.getExpressLeft());
                List<Map<String, String>> refs = new ArrayList<>();
                Matcher m = V.matcher(item.getExpression());
                while (m.find()) {
                    refs.add(members(m.group(1)));
                }
                String express = V.matcher(item.getExpression()).replaceAll("?");
                Set<String> named = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                named.addAll(left.keySet());
                Set<Map<String, String>> points = new LinkedHashSet<>();
                for (Map<String, Object> cell : cells) {
                    if (matches(cell, filters)) {
                        Map<String, String> point = new LinkedHashMap<>();
                        cell.forEach((k, v) -> {
                            if (!all.contains(k) && !named.contains(k) && v != null) {
                                point.put(k, v.toString());
                            }
                        });
                        points.add(point);
                    }
                }
                for (Map<String, String> point : points) {
                    for (String measure : measures) {
                        BigDecimal[] values = new BigDecimal[refs.size()];
                        boolean any = false;
                        for (int i = 0; i < values.length; i++) {
                            Map<String, Object> key = new LinkedHashMap<>(point);
                            key.putAll(refs.get(i));
                            Map<String, Object> cell = find(cells, key);
                            Object v = cell == null ? null : BizDataSection.value(cell, measure);
                            any |= v != null;
                            values[i] = v == null ? BigDecimal.ZERO : Values.toDecimal(v);
                        }
                        if (any) {
                            Map<String, String> fixed = new LinkedHashMap<>(point);
                            fixed.putAll(left);
                            n += save(cube, fixed, Collections.emptyList(), Collections.singletonList(measure),
                                    Collections.singletonList(new Object[]{ComputeService.calc(express, values)}));
                        }
                    }
                }
            }
            return n;
        }
    }

    /** "dim@member,dim@member" as dim -> member. */
    private static Map<String, String> members(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            int at = part.indexOf('@');
            if (at > 0) {
                out.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
        }
        return out;
    }

    /** Notes a command the stand-in does not compute (it shows among the changes under "commands"). */
    public synchronized void logCommand(String cube, Object command) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("command", String.valueOf(command));
        record(cube, "commands", entry);
    }

    private void record(String cube, String kind, Map<String, Object> cell) {
        changes.computeIfAbsent(cube, k -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> new ArrayList<>())
                .add(new LinkedHashMap<>(cell));
    }
}
