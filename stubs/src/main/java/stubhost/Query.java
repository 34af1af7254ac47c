// Stand-in for the host platform: the query engine of the in-memory store. Selected fields are paths such as
// "a", "b.number" (through a reference), "entry.field" (one result row per entry row), "c.id as cid".
package stubhost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** Result of a select: the column names (aliases) and the rows, values in column order. */
    public static final class Result {
        public final List<String> names;
        public final List<Object[]> rows;

        Result(List<String> names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }

        /** The rows as maps column -> value. */
        public List<Map<String, Object>> maps() {
            List<Map<String, Object>> list = new ArrayList<>(rows.size());
            for (Object[] r : rows) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.size(); i++) {
                    m.put(names.get(i), r[i]);
                }
                list.add(m);
            }
            return list;
        }
    }

    /** Runs a select on an entity. fields null, empty or "*" selects the head's own fields. top <= 0: all rows. */
    public static Result select(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return select(entity, fields, filters, orderBy, 0, top);
    }

    /** As select, skipping the first start rows and giving at most limit rows (all when limit <= 0). */
    public static Result select(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
        List<String[]> cols = parseFields(entity, fields);
        List<String> names = new ArrayList<>();
        for (String[] c : cols) {
            names.add(c[1]);
        }
        Plan plan = new Plan(entity);
        boolean entryOut = false;
        for (String[] c : cols) {
            entryOut |= plan.need(c[0]);
        }
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            if (!names.contains(o[0])) {
                entryOut |= plan.need(o[0]);
            }
        }
        needFilters(plan, filters);
        List<Map<String, Map<String, Object>>> ctxs = plan.run(filters, !entryOut);
        sort(ctxs, orders, plan, cols);
        List<Object[]> rows = new ArrayList<>();
        int skip = Math.max(start, 0);
        for (Map<String, Map<String, Object>> ctx : ctxs) {
            if (limit > 0 && rows.size() >= limit) {
                break;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            Object[] r = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                String c = cols.get(i)[0];
                // a field path, or an expression over field paths ("debit-credit", "case when ... end")
                r[i] = c.trim().matches("[\\w.]+") ? plan.value(ctx, c)
                        : stubhost.data.AlgoExpr.eval(c, p -> plan.value(ctx, p));
            }
            rows.add(r);
        }
        return new Result(names, rows);
    }

    /** The stored head rows that match the filters, ordered; top <= 0: all. */
    public static List<Map<String, Object>> heads(String entity, QFilter[] filters, String orderBy, int top) {
        Plan plan = new Plan(entity);
        List<String[]> orders = parseOrder(orderBy);
        for (String[] o : orders) {
            plan.need(o[0]);
        }
        needFilters(plan, filters);
        List<Map<String, Map<String, Object>>> ctxs = plan.run(filters, true);
        sort(ctxs, orders, plan, new ArrayList<String[]>());
        List<Map<String, Object>> heads = new ArrayList<>();
        for (Map<String, Map<String, Object>> ctx : ctxs) {
            if (top > 0 && heads.size() >= top) {
                break;
            }
            heads.add(ctx.get(""));
        }
        return heads;
    }

    private static void needFilters(Plan plan, QFilter[] filters) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f != null) {
                plan.need(f.getProperty());
                for (QFilter.QFilterNest n : f.getNests(true)) {
                    plan.need(n.getFilter().getProperty());
                }
            }
        }
    }

    private static void sort(List<Map<String, Map<String, Object>>> ctxs, List<String[]> orders, Plan plan, List<String[]> cols) {
        if (orders.isEmpty()) {
            return;
        }
        Comparator<Map<String, Map<String, Object>>> cmp = null;
        for (String[] o : orders) {
            String path = o[0];
            for (String[] c : cols) {
                if (c[1].equals(o[0])) {
                    path = c[0];
                }
            }
            final String p = path;
            Comparator<Map<String, Map<String, Object>>> one = (a, b) -> Values.compare(plan.value(a, p), plan.value(b, p));
            if ("desc".equals(o[1])) {
                one = one.reversed();
            }
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        ctxs.sort(cmp);
    }

    /** Splits "a, b.c as x, d.e y" into {path, name} pairs. */
    static List<String[]> parseFields(String entity, String fields) {
        List<String[]> cols = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (String f : headFields(entity)) {
                cols.add(new String[]{f, f});
            }
            return cols;
        }
        for (String part : splitTop(fields)) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("(?i)\\s+as\\s+");
            if (words.length == 2) {
                cols.add(new String[]{words[0].trim(), words[1].trim()});
            } else if (s.matches("[\\w.]+\\s+\\w+")) {
                // "sheetentry.data data": a path and its alias without "as"
                String[] pa = s.split("\\s+");
                cols.add(new String[]{pa[0], pa[1]});
            } else {
                cols.add(new String[]{s, s});
            }
        }
        return cols;
    }

    /** The head's own fields: schema fields and stored row keys, without entries. */
    public static List<String> headFields(String entity) {
        Set<String> set = new LinkedHashSet<>();
        set.add("id");
        Schema s = Schema.of(entity);
        set.addAll(s.refs.keySet());
        set.addAll(s.types.keySet());
        set.addAll(s.mlang);
        for (Map<String, Object> r : Store.rows(entity)) {
            for (Map.Entry<String, Object> e : r.entrySet()) {
                if (!(e.getValue() instanceof List)) {
                    set.add(e.getKey());
                }
            }
        }
        set.removeAll(s.entries.keySet());
        return new ArrayList<>(set);
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** "a asc, b desc" -> {field, asc|desc}. */
    static List<String[]> parseOrder(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy == null) {
            return list;
        }
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            list.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
        }
        return list;
    }

    /** Which entries a query walks, and how a path is read in a joined row. */
    static final class Plan {
        final String entity;
        final Schema schema;
        final Set<String> entryPaths = new HashSet<>();
        final Set<String> needed = new TreeSet<>(Comparator.comparingInt((String p) -> p.split("\\.").length).thenComparing(p -> p));

        Plan(String entity) {
            this.entity = entity;
            this.schema = Schema.of(entity);
            collectSchema(schema, "");
            for (Map<String, Object> r : Store.rows(entity)) {
                collectRows(r, "");
            }
        }

        private void collectSchema(Schema s, String prefix) {
            for (Map.Entry<String, Schema> e : s.entries.entrySet()) {
                String p = prefix + e.getKey();
                entryPaths.add(p);
                collectSchema(e.getValue(), p + ".");
            }
        }

        private void collectRows(Map<String, Object> row, String prefix) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getValue() instanceof List) {
                    String p = prefix + e.getKey();
                    entryPaths.add(p);
                    for (Object o : (List<?>) e.getValue()) {
                        if (o instanceof Map) {
                            collectRows((Map<String, Object>) o, p + ".");
                        }
                    }
                }
            }
        }

        /** The entry path a field path starts with, "" for a head field. */
        String entryOf(String path) {
            String[] segs = path.split("\\.");
            String found = "";
            StringBuilder p = new StringBuilder();
            for (int i = 0; i < segs.length - 1; i++) {
                if (i > 0) {
                    p.append('.');
                }
                p.append(segs[i]);
                if (entryPaths.contains(p.toString())) {
                    found = p.toString();
                } else {
                    break;
                }
            }
            return found;
        }

        /** Marks the entries a path walks; true when it walks one. */
        boolean need(String path) {
            if (path == null) {
                return false;
            }
            String e = entryOf(path.trim());
            if (e.isEmpty()) {
                return false;
            }
            String[] segs = e.split("\\.");
            StringBuilder p = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                if (i > 0) {
                    p.append('.');
                }
                p.append(segs[i]);
                needed.add(p.toString());
            }
            return true;
        }

        /** Joins each head with the rows of the needed entries (left join), keeps the matching ones. */
        List<Map<String, Map<String, Object>>> run(QFilter[] filters, boolean onePerHead) {
            List<Map<String, Map<String, Object>>> out = new ArrayList<>();
            for (Map<String, Object> head : Store.rows(entity)) {
                List<Map<String, Map<String, Object>>> ctxs = new ArrayList<>();
                Map<String, Map<String, Object>> first = new HashMap<>();
                first.put("", head);
                ctxs.add(first);
                for (String ep : needed) {
                    int dot = ep.lastIndexOf('.');
                    String parent = dot < 0 ? "" : ep.substring(0, dot);
                    String name = ep.substring(dot + 1);
                    List<Map<String, Map<String, Object>>> next = new ArrayList<>();
                    for (Map<String, Map<String, Object>> ctx : ctxs) {
                        Map<String, Object> pr = ctx.get(parent);
                        Object list = pr == null ? null : pr.get(name);
                        if (!(list instanceof List) || ((List<?>) list).isEmpty()) {
                            Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                            c.put(ep, null);
                            next.add(c);
                        } else {
                            for (Object r : (List<?>) list) {
                                Map<String, Map<String, Object>> c = new HashMap<>(ctx);
                                c.put(ep, (Map<String, Object>) r);
                                next.add(c);
                            }
                        }
                    }
                    ctxs = next;
                }
                for (Map<String, Map<String, Object>> ctx : ctxs) {
                    if (Filters.test(filters, p -> value(ctx, p))) {
                        out.add(ctx);
                        if (onePerHead) {
                            break;
                        }
                    }
                }
            }
            return out;
        }

        /** Reads a path in a joined row. */
        Object value(Map<String, Map<String, Object>> ctx, String path) {
            path = path.trim();
            String e = entryOf(path);
            Map<String, Object> row = ctx.get(e);
            Schema s = schema;
            String rest = path;
            if (!e.isEmpty()) {
                for (String seg : e.split("\\.")) {
                    s = s.entry(seg);
                }
                rest = path.substring(e.length() + 1);
            }
            return walk(row, s, rest.split("\\."), 0);
        }
    }

    /** Reads segs[i..] starting at a row: through references (looked up in the store) to the last field. */
    public static Object walk(Map<String, Object> row, Schema s, String[] segs, int i) {
        if (row == null) {
            return null;
        }
        String f = segs[i];
        if (i == segs.length - 1) {
            return field(row, s, f);
        }
        Object v = row.get(f);
        boolean lastIsId = i + 1 == segs.length - 1 && "id".equals(segs[i + 1]);
        if (s.isRef(f)) {
            if (lastIsId || Store.isEmptyId(v)) {
                // the id of an empty reference reads 0, as the host's queries give it
                return lastIsId ? (v == null ? (Object) 0L : v) : null;
            }
            String target = s.refs.get(f);
            return walk(Store.row(target, v), Schema.of(target), segs, i + 1);
        }
        if (v instanceof Map) {
            return walk((Map<String, Object>) v, Schema.empty(f), segs, i + 1);
        }
        return lastIsId ? v : null;
    }

    private static Object field(Map<String, Object> row, Schema s, String f) {
        if (row.containsKey(f)) {
            Object v = row.get(f);
            return v instanceof Collection ? null : v;
        }
        if (f.endsWith("_id") && s.isRef(f.substring(0, f.length() - 3))) {
            return row.get(f.substring(0, f.length() - 3));
        }
        // the host's ORM reads selected fields regardless of case (e.g. "longNumber" for longnumber)
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(f)) {
                return e.getValue() instanceof Collection ? null : e.getValue();
            }
        }
        return null;
    }
}
