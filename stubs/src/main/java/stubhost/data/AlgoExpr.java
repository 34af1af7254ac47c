// Stand-in for the host platform: the small expression language of dataset filter/select/addField strings
// (fields, literals, + - * / %, comparisons, and/or/not, in (..) or in [..], like, is [not] null, case when).
package stubhost.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public abstract class AlgoExpr {

    /** Evaluates against one row of the given columns. */
    public abstract Object eval(RowMeta meta, Object[] row);

    public boolean test(RowMeta meta, Object[] row) {
        return truth(eval(meta, row));
    }

    public static AlgoExpr parse(String text) {
        Parser p = new Parser(text);
        AlgoExpr e = p.or();
        if (p.pos < p.toks.size()) {
            throw new IllegalArgumentException("Unexpected '" + p.toks.get(p.pos) + "' in expression: " + text);
        }
        return e;
    }

    /** Splits "a, b + 1 as c, f(x, y) d" at top-level commas into {expr, alias} pairs (alias may be null). */
    public static List<String[]> splitSelect(String text) {
        List<String[]> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                String part = text.substring(start, i).trim();
                start = i + 1;
                if (!part.isEmpty()) {
                    out.add(splitAlias(part));
                }
            }
        }
        return out;
    }

    private static String[] splitAlias(String part) {
        List<String> toks = Parser.tokenize(part);
        int n = toks.size();
        if (n >= 3 && "as".equalsIgnoreCase(toks.get(n - 2))) {
            int at = part.toLowerCase(Locale.ROOT).lastIndexOf(" as ");
            return new String[]{part.substring(0, at).trim(), toks.get(n - 1)};
        }
        if (n >= 2 && isIdent(toks.get(n - 1)) && isIdent(toks.get(n - 2)) ) {
            int at = part.lastIndexOf(toks.get(n - 1));
            return new String[]{part.substring(0, at).trim(), toks.get(n - 1)};
        }
        return new String[]{part, null};
    }

    private static boolean isIdent(String t) {
        return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$')
                && !Parser.KEYWORDS.contains(" " + t.toLowerCase(Locale.ROOT) + " ");
    }

    // ---- values ----

    static boolean truth(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    static BigDecimal num(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Compares two values: numerically when both read as numbers, by time for dates, else as text. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean same(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    static Object arith(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String) && (num(a) == null || num(b) == null)) {
            return a == null || b == null ? null : a.toString() + b;
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x == null || y == null) return null;
        boolean integral = isIntegral(a) && isIntegral(b);
        BigDecimal r;
        switch (op) {
            case '+': r = x.add(y); break;
            case '-': r = x.subtract(y); break;
            case '*': r = x.multiply(y); break;
            case '%': r = y.signum() == 0 ? null : x.remainder(y); break;
            default:
                if (y.signum() == 0) return null;
                r = x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP).stripTrailingZeros();
                integral = false;
        }
        if (r == null) return null;
        return integral ? (Object) r.longValue() : r;
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short;
    }

    static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') re.append(".*");
            else if (c == '_') re.append('.');
            else re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return v.toString().matches(re.toString());
    }

    // ---- nodes ----

    static final class Const extends AlgoExpr {
        final Object v;

        Const(Object v) {
            this.v = v;
        }

        public Object eval(RowMeta meta, Object[] row) {
            return v;
        }
    }

    static final class Ref extends AlgoExpr {
        final String name;

        Ref(String name) {
            this.name = name;
        }

        public Object eval(RowMeta meta, Object[] row) {
            return row[meta.getFieldIndex(name)];
        }
    }

    /** case when c1 then v1 [when c2 then v2 ...] [else v] end */
    static final class Case extends AlgoExpr {
        final List<AlgoExpr[]> whens = new ArrayList<>();
        AlgoExpr otherwise;

        public Object eval(RowMeta meta, Object[] row) {
            for (AlgoExpr[] w : whens) {
                if (w[0].test(meta, row)) {
                    return w[1].eval(meta, row);
                }
            }
            return otherwise == null ? null : otherwise.eval(meta, row);
        }
    }

    /** Evaluates an expression whose field names the lookup resolves (e.g. paths of a stored row). */
    public static Object eval(String text, java.util.function.Function<String, Object> lookup) {
        List<String> names = new ArrayList<>();
        for (String t : Parser.tokenize(text)) {
            if (isIdent(t) && !names.contains(t)) {
                names.add(t);
            }
        }
        kd.bos.algo.Field[] fields = new kd.bos.algo.Field[names.size()];
        Object[] row = new Object[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new kd.bos.algo.Field(names.get(i), DataType.AnyType);
            row[i] = lookup.apply(names.get(i));
        }
        return parse(text).eval(new RowMeta(fields), row);
    }

    static final class Op extends AlgoExpr {
        final String op;
        final AlgoExpr a;
        final AlgoExpr b;

        Op(String op, AlgoExpr a, AlgoExpr b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        public Object eval(RowMeta meta, Object[] row) {
            switch (op) {
                case "and": return truth(a.eval(meta, row)) && truth(b.eval(meta, row));
                case "or": return truth(a.eval(meta, row)) || truth(b.eval(meta, row));
                case "not": return !truth(a.eval(meta, row));
                case "neg": return arith('-', 0L, a.eval(meta, row));
                case "isnull": return a.eval(meta, row) == null;
                case "like": return like(a.eval(meta, row), b.eval(meta, row));
                default:
            }
            Object x = a.eval(meta, row);
            Object y = b.eval(meta, row);
            switch (op) {
                case "=": return same(x, y);
                case "!=": return x != null && y != null && compare(x, y) != 0;
                case "<": return x != null && y != null && compare(x, y) < 0;
                case ">": return x != null && y != null && compare(x, y) > 0;
                case "<=": return x != null && y != null && compare(x, y) <= 0;
                case ">=": return x != null && y != null && compare(x, y) >= 0;
                default: return arith(op.charAt(0), x, y);
            }
        }
    }

    static final class In extends AlgoExpr {
        final AlgoExpr a;
        final List<AlgoExpr> list;

        In(AlgoExpr a, List<AlgoExpr> list) {
            this.a = a;
            this.list = list;
        }

        public Object eval(RowMeta meta, Object[] row) {
            Object x = a.eval(meta, row);
            for (AlgoExpr e : list) {
                Object y = e.eval(meta, row);
                if (y instanceof Collection) {
                    for (Object o : (Collection<?>) y) {
                        if (same(x, o)) return true;
                    }
                } else if (y instanceof Object[]) {
                    for (Object o : (Object[]) y) {
                        if (same(x, o)) return true;
                    }
                } else if (same(x, y)) {
                    return true;
                }
            }
            return false;
        }
    }

    // ---- parser ----

    static final class Parser {
        static final String KEYWORDS = " and or not in is null like true false as case when then else end ";
        final List<String> toks;
        int pos;

        Parser(String text) {
            this.toks = tokenize(text);
        }

        static List<String> tokenize(String s) {
            List<String> out = new ArrayList<>();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'' || c == '"') {
                    StringBuilder sb = new StringBuilder().append('\'');
                    i++;
                    while (i < s.length()) {
                        if (s.charAt(i) == c) {
                            if (i + 1 < s.length() && s.charAt(i + 1) == c) {
                                sb.append(c);
                                i += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(i++));
                    }
                    i++;
                    out.add(sb.toString());
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) j++;
                    if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) j++;
                    out.add(s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i + 1;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || "_$.".indexOf(s.charAt(j)) >= 0)) j++;
                    out.add(s.substring(i, j));
                    i = j;
                } else if ("<>!=".indexOf(c) >= 0 && i + 1 < s.length() && "=>".indexOf(s.charAt(i + 1)) >= 0) {
                    out.add(s.substring(i, i + 2));
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            }
            return out;
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : "";
        }

        boolean kw(String w) {
            if (peek().equalsIgnoreCase(w)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String w) {
            if (!kw(w)) {
                throw new IllegalArgumentException("Expected '" + w + "' at '" + peek() + "' in " + toks);
            }
        }

        AlgoExpr or() {
            AlgoExpr e = and();
            while (kw("or") || kw("||")) {
                e = new Op("or", e, and());
            }
            return e;
        }

        AlgoExpr and() {
            AlgoExpr e = not();
            while (kw("and") || peek().equals("&") && kw("&") && kw("&")) {
                e = new Op("and", e, not());
            }
            return e;
        }

        AlgoExpr not() {
            if (kw("not") || kw("!")) {
                return new Op("not", not(), null);
            }
            return cmp();
        }

        AlgoExpr cmp() {
            AlgoExpr e = add();
            String t = peek().toLowerCase(Locale.ROOT);
            if (t.equals("=") || t.equals("==") || t.equals("!=") || t.equals("<>") || t.equals("<") || t.equals(">")
                    || t.equals("<=") || t.equals(">=")) {
                pos++;
                String op = t.equals("==") ? "=" : t.equals("<>") ? "!=" : t;
                return new Op(op, e, add());
            }
            if (kw("is")) {
                boolean neg = kw("not");
                expect("null");
                AlgoExpr r = new Op("isnull", e, null);
                return neg ? new Op("not", r, null) : r;
            }
            boolean neg = kw("not");
            AlgoExpr r;
            if (kw("in")) {
                String close = kw("[") ? "]" : "(";
                if (close.equals("(")) {
                    expect("(");
                    close = ")";
                }
                List<AlgoExpr> list = new ArrayList<>();
                if (!peek().equals(close)) {
                    do {
                        list.add(or());
                    } while (kw(","));
                }
                expect(close);
                r = new In(e, list);
            } else if (kw("like")) {
                r = new Op("like", e, add());
            } else if (neg) {
                throw new IllegalArgumentException("Expected 'in' or 'like' after 'not' in " + toks);
            } else {
                return e;
            }
            return neg ? new Op("not", r, null) : r;
        }

        AlgoExpr add() {
            AlgoExpr e = mul();
            while (peek().equals("+") || peek().equals("-")) {
                e = new Op(toks.get(pos++), e, mul());
            }
            return e;
        }

        AlgoExpr mul() {
            AlgoExpr e = unary();
            while (peek().equals("*") || peek().equals("/") || peek().equals("%")) {
                e = new Op(toks.get(pos++), e, unary());
            }
            return e;
        }

        AlgoExpr unary() {
            if (kw("-")) {
                return new Op("neg", unary(), null);
            }
            return primary();
        }

        AlgoExpr primary() {
            if (pos >= toks.size()) {
                throw new IllegalArgumentException("Unexpected end of expression " + toks);
            }
            String t = toks.get(pos++);
            String lower = t.toLowerCase(Locale.ROOT);
            if (t.equals("(")) {
                AlgoExpr e = or();
                expect(")");
                return e;
            }
            if (t.startsWith("'")) {
                return new Const(t.substring(1));
            }
            if (Character.isDigit(t.charAt(0))) {
                if (t.endsWith("L") || t.endsWith("l")) {
                    return new Const(Long.parseLong(t.substring(0, t.length() - 1)));
                }
                return new Const(t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.parseLong(t));
            }
            if (lower.equals("case")) {
                Case c = new Case();
                while (kw("when")) {
                    AlgoExpr cond = or();
                    expect("then");
                    c.whens.add(new AlgoExpr[]{cond, or()});
                }
                if (kw("else")) {
                    c.otherwise = or();
                }
                expect("end");
                return c;
            }
            if (lower.equals("null")) return new Const(null);
            if (lower.equals("true")) return new Const(Boolean.TRUE);
            if (lower.equals("false")) return new Const(Boolean.FALSE);
            return new Ref(t);
        }
    }
}
