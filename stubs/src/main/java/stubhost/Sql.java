// Stand-in for the host platform: the few SQL statements the code sends, run on the in-memory store.
// Tables map to entities ("t_" + entity, or "tables" in the schema; split tables _a/_l/_s are the same entity),
// columns to fields ("fid" -> id, "f" + field, "f" + ref + "id" -> ref). Supported: UPDATE t SET c = v, ...
// [WHERE ...] (v may be "(case when c = x | c is null then v else c end)" or "(select a.c from t2 a where a.k = t.fk)", and the WHERE
// may end with "and exists (select 1 from t2 a where a.k = t.fk)"); SELECT c, count(c) as n FROM t [WHERE ...] [GROUP BY c];
// DROP TABLE t; ALTER TABLE, EXEC p_AlterColumn (no change to a schemaless store).
// WHERE: conditions joined by AND, each "c op value" (=, <>, !=, <, <=, >, >=) or "c in (...)".
// Values are ?, numbers, 'text' or null. Anything else fails with the statement in the message.
package stubhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Sql {
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)(?:\\s+where\\s+(.+))?\\s*;?\\s*");
    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+group\\s+by\\s+(\\w+))?\\s*;?\\s*");
    private static final Pattern DROP = Pattern.compile("(?is)\\s*drop\\s+table\\s+(\\w+)\\s*;?\\s*");
    private static final Pattern CASE = Pattern.compile(
            "(?is)\\(?\\s*case\\s+when\\s+(\\w+)\\s+(?:=\\s*(\\S+)|is\\s+null)\\s+then\\s+(\\S+)\\s+else\\s+(\\w+)\\s+end\\s*\\)?");
    private static final Pattern SUB = Pattern.compile(
            "(?is)\\(\\s*select\\s+(?:\\w+\\.)?(\\w+)\\s+from\\s+(\\w+)(?:\\s+\\w+)?\\s+where\\s+(?:\\w+\\.)?(\\w+)\\s*=\\s*(?:\\w+\\.)?(\\w+)\\s*\\)");
    private static final Pattern EXISTS = Pattern.compile("(?is)(.+?)\\s+and\\s+exists\\s*(\\(.+\\))\\s*;?\\s*");
    private static final Pattern ALTER = Pattern.compile("(?is)\\s*(?:alter\\s+table|exec\\s+p_altercolumn)\\s+.*");
    private static final Pattern COND = Pattern.compile("(?is)\\s*(\\w+)\\s*(=|<>|!=|<=|>=|<|>|\\s+in\\s*|\\s+not\\s+in\\s*)\\s*(.+?)\\s*");

    private Sql() {
    }

    /** Runs an UPDATE, DROP TABLE or ALTER TABLE; returns the number of rows changed. */
    public static int execute(String sql, Object[] params) {
        int[] next = {0};
        Matcher m = UPDATE.matcher(sql);
        if (m.matches()) {
            String entity = entityOf(m.group(1));
            // the WHERE outside parentheses (a sub-select in SET has its own)
            String setPart = m.group(2);
            String wherePart = m.group(3);
            List<String> split = m.group(3) == null ? null : splitTop(m.group(2) + " where " + m.group(3), " where ");
            if (split != null && split.size() == 2) {
                setPart = split.get(0);
                wherePart = split.get(1);
            }
            Map<String, Object> sets = new LinkedHashMap<>();
            for (String part : splitTop(setPart, ",")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    throw unsupported(sql);
                }
                String rhs = part.substring(eq + 1).trim();
                Matcher cm = CASE.matcher(rhs);
                Matcher sm = SUB.matcher(rhs);
                sets.put(field(entity, part.substring(0, eq).trim()), sm.matches() ? new Lookup(entity, sm) : cm.matches()
                        ? new Object[]{field(entity, cm.group(1)), cm.group(2) == null ? null : value(cm.group(2), params, next, sql),
                        value(cm.group(3), params, next, sql), field(entity, cm.group(4))}
                        : value(rhs, params, next, sql));
            }
            Matcher em = wherePart == null ? null : EXISTS.matcher(wherePart);
            Lookup exists = null;
            if (em != null && em.matches()) {
                Matcher sm = SUB.matcher(em.group(2).trim());
                if (!sm.matches()) {
                    throw unsupported(sql);
                }
                exists = new Lookup(entity, sm);
            }
            QFilter[] where = where(entity, exists != null ? em.group(1) : wherePart, params, next, sql);
            int n = 0;
            for (Map<String, Object> row : Query.heads(entity, where, null, -1)) {
                if (exists != null && exists.row(row) == null) {
                    continue;
                }
                Map<String, Object> upd = new LinkedHashMap<>();
                upd.put("id", row.get("id"));
                for (Map.Entry<String, Object> e : sets.entrySet()) {
                    Object v = e.getValue();
                    if (v instanceof Lookup) {
                        // When several rows of the sub-select's table share the key, Lookup.row
                        // returns the first stored one and its column becomes the value. SQL
                        // instead rejects a scalar sub-select that returns more than one row.
                        Map<String, Object> found = ((Lookup) v).row(row);
                        v = found == null ? null : found.get(((Lookup) v).column);
                    } else if (v instanceof Object[]) {
                        // (case when c = x | c is null then v else c2 end), decided per row
                        Object[] c = (Object[]) v;
                        Object cur = row.get((String) c[0]);
                        // A null column compared with a number counts as 0 here, so "case when c =
                        // 0 then v else c2 end" gives v for a row whose c is null. In SQL, null =
                        // 0 is not true, so such a row would take the else value.
                        cur = cur == null && c[1] instanceof Number ? (Object) 0L : cur;
                        boolean hit = c[1] == null ? cur == null : cur != null && Values.toStr(cur).equals(Values.toStr(c[1]));
                        v = hit ? c[2] : row.get((String) c[3]);
                    }
                    upd.put(e.getKey(), like(row.get(e.getKey()), v));
                }
                Store.put(entity, upd);
                n++;
            }
            return n;
        }
        m = DROP.matcher(sql);
        if (m.matches()) {
            String entity = entityOf(m.group(1));
            // DROP TABLE here only deletes the entity's rows, logs each one as deleted, and
            // returns how many there were. The entity can still be written afterwards, whereas in
            // SQL the table is gone and later statements on it fail.
            int n = 0;
            for (Object id : Store.idsOf(entity)) {
                n += Store.remove(entity, id) ? 1 : 0;
            }
            return n;
        }
        if (ALTER.matcher(sql).matches()) {
            return 0;
        }
        throw unsupported(sql);
    }

    /** (select a.c from t2 a where a.k = t.fk): the t2 row whose k equals the updated row's fk. */
    private static final class Lookup {
        final String entity;
        final String column;
        final String key;
        final String outerKey;

        Lookup(String outer, Matcher sub) {
            entity = entityOf(sub.group(2));
            column = field(entity, sub.group(1));
            key = field(entity, sub.group(3));
            outerKey = field(outer, sub.group(4));
        }

        Map<String, Object> row(Map<String, Object> outerRow) {
            String k = Values.toStr(outerRow.get(outerKey));
            for (Map<String, Object> r : Store.rows(entity)) {
                if (k != null && k.equals(Values.toStr(r.get(key)))) {
                    return r;
                }
            }
            return null;
        }
    }

    /** Runs a SELECT of columns and count(column) aggregates. */
    public static Query.Result query(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw unsupported(sql);
        }
        String entity = entityOf(m.group(2));
        QFilter[] where = where(entity, m.group(3), params, new int[]{0}, sql);
        List<String> names = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        List<Boolean> counts = new ArrayList<>();
        for (String col : splitTop(m.group(1), ",")) {
            String[] w = col.trim().split("(?i)\\s+as\\s+");
            String expr = w[0].trim();
            boolean count = expr.toLowerCase().startsWith("count(");
            String c = count ? expr.substring(6, expr.length() - 1).trim() : expr;
            names.add(w.length > 1 ? w[1].trim() : expr);
            fields.add("1".equals(c) || "*".equals(c) ? "id" : field(entity, c));
            counts.add(count);
        }
        List<Map<String, Object>> heads = Query.heads(entity, where, null, -1);
        Map<Object, Object[]> groups = new LinkedHashMap<>();
        String groupBy = m.group(4) == null ? null : field(entity, m.group(4));
        for (Map<String, Object> row : heads) {
            Object key = groupBy == null ? (counts.contains(true) ? "" : row.get("id")) : row.get(groupBy);
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[names.size()];
                for (int i = 0; i < out.length; i++) {
                    out[i] = counts.get(i) ? 0 : row.get(fields.get(i));
                }
                groups.put(key, out);
            }
            for (int i = 0; i < out.length; i++) {
                if (counts.get(i) && row.get(fields.get(i)) != null) {
                    out[i] = (Integer) out[i] + 1;
                }
            }
        }
        // With count() and no GROUP BY, a table with no matching rows gives an empty result here,
        // because groups stays empty. SQL would return one row with a count of 0.
        return new Query.Result(names, new ArrayList<>(groups.values()));
    }

    /** The value in the type the column already holds (text stays text, a flag stays a flag). */
    private static Object like(Object old, Object v) {
        if (old instanceof String && v instanceof Number) {
            return Values.toStr(v);
        }
        if (old instanceof Boolean && v != null) {
            return Values.toBool(v);
        }
        return v;
    }

    private static QFilter[] where(String entity, String where, Object[] params, int[] next, String sql) {
        if (where == null || where.trim().isEmpty()) {
            return new QFilter[0];
        }
        List<QFilter> list = new ArrayList<>();
        for (String cond : where.split("(?i)\\s+and\\s+")) {
            Matcher c = COND.matcher(cond);
            if (!c.matches()) {
                throw unsupported(sql);
            }
            String op = c.group(2).trim().toLowerCase().replaceAll("\\s+", " ");
            String f = field(entity, c.group(1));
            Object v;
            if (op.endsWith("in")) {
                String inner = c.group(3).trim();
                if (!inner.startsWith("(") || !inner.endsWith(")")) {
                    throw unsupported(sql);
                }
                List<Object> vals = new ArrayList<>();
                for (String s : splitTop(inner.substring(1, inner.length() - 1), ",")) {
                    if (!s.trim().isEmpty()) {
                        vals.add(value(s.trim(), params, next, sql));
                    }
                }
                v = vals;
            } else {
                v = value(c.group(3), params, next, sql);
            }
            list.add(new QFilter(f, op, v));
        }
        return list.toArray(new QFilter[0]);
    }

    private static Object value(String s, Object[] params, int[] next, String sql) {
        s = s.trim();
        if ("?".equals(s)) {
            if (params == null || next[0] >= params.length) {
                throw new IllegalArgumentException("too few parameters for: " + sql);
            }
            return params[next[0]++];
        }
        if ("null".equalsIgnoreCase(s)) {
            return null;
        }
        Matcher ts = Pattern.compile("(?i)\\{ts\\s*'([^']*)'\\s*\\}").matcher(s);
        if (ts.matches()) {
            return Values.toDate(ts.group(1));
        }
        if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        if (s.matches("-?\\d*\\.\\d+")) {
            return new java.math.BigDecimal(s);
        }
        throw unsupported(sql);
    }

    /** The entity a table belongs to. */
    public static String entityOf(String table) {
        String t = table.toLowerCase();
        String found = Schema.entityOfTable(t);
        if (found == null && t.matches(".*_[asl]$")) {
            found = Schema.entityOfTable(t.substring(0, t.length() - 2));
        }
        if (found != null) {
            return found;
        }
        if (Schema.isKnown(t) || Store.entities().contains(t)) {
            return t;
        }
        String base = t.startsWith("t_") ? t.substring(2) : t;
        if (base.matches(".*_[asl]$") && !Store.entities().contains(base)) {
            base = base.substring(0, base.length() - 2);
        }
        return base;
    }

    /** The field a column holds. */
    public static String field(String entity, String column) {
        String c = column.trim().toLowerCase();
        int dot = c.lastIndexOf('.');
        if (dot >= 0) {
            c = c.substring(dot + 1);
        }
        Schema s = Schema.of(entity);
        for (Map.Entry<String, String> a : s.aliases.entrySet()) {
            if (a.getValue().equalsIgnoreCase(c)) {
                return a.getKey();
            }
        }
        if ("fid".equals(c)) {
            return "id";
        }
        String name = c.startsWith("f") ? c.substring(1) : c;
        List<String> fields = Query.headFields(entity);
        if (fields.contains(name)) {
            return name;
        }
        if (name.endsWith("id") && (s.isRef(name.substring(0, name.length() - 2)) || fields.contains(name.substring(0, name.length() - 2)))) {
            return name.substring(0, name.length() - 2);
        }
        return name;
    }

    /** Column names of a table: "fid" and "f" + field (schema aliases win). */
    public static List<String> columns(String table) {
        String entity = entityOf(table);
        Schema s = Schema.of(entity);
        List<String> cols = new ArrayList<>();
        for (String f : Query.headFields(entity)) {
            cols.add(s.aliases.containsKey(f) ? s.aliases.get(f) : "id".equals(f) ? "fid" : s.isRef(f) ? "f" + f + "id" : "f" + f);
        }
        return cols;
    }

    private static List<String> splitTop(String s, String sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && s.startsWith(sep, i)) {
                parts.add(s.substring(start, i));
                start = i + sep.length();
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private static UnsupportedOperationException unsupported(String sql) {
        return new UnsupportedOperationException("the stand-in store cannot run this SQL: " + sql);
    }
}
