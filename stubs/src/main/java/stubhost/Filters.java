// Stand-in for the host platform: evaluates a QFilter in memory against any row (the getter gives a field's value).
// Nested filters combine as in SQL: AND binds tighter than OR, each nested filter is one parenthesized term.
// "=" with a collection (or array) value reads as "in", "!="/"<>" as "not in"; a filter without a property is refused.
package stubhost;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

public final class Filters {
    private Filters() {
    }

    /** True when every non-null filter of the array matches. */
    public static boolean test(QFilter[] filters, Function<String, Object> field) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(f, field)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter f, Function<String, Object> field) {
        boolean result = false;
        boolean group = leaf(f, field);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            boolean v = test(n.getFilter(), field);
            if (n.isAnd()) {
                group = group && v;
            } else {
                result = result || group;
                group = v;
            }
        }
        return result || group;
    }

    private static boolean leaf(QFilter f, Function<String, Object> field) {
        String p = f.getProperty();
        if (p == null) {
            throw new IllegalArgumentException("a filter needs a property: " + f);
        }
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase();
        Object val = f.getValue();
        Object left = literal(p) ? p.trim() : field.apply(p.trim());
        boolean list = val instanceof java.util.Collection || val != null && val.getClass().isArray();
        switch (cp) {
            case "=":
            case "==":
                return val == null ? Values.isBlank(left) : list ? in(left, val) : Values.eq(left, val);
            case "!=":
            case "<>":
                return val == null ? !Values.isBlank(left) : list ? !in(left, val) : left == null || !Values.eq(left, val);
            case ">":
                return left != null && val != null && Values.compare(left, val) > 0;
            case ">=":
                return left != null && val != null && Values.compare(left, val) >= 0;
            case "<":
                return left != null && val != null && Values.compare(left, val) < 0;
            case "<=":
                return left != null && val != null && Values.compare(left, val) <= 0;
            case "in":
                return in(left, val);
            case "not in":
                return !in(left, val);
            case "like":
                return like(left, val);
            case "not like":
                return !like(left, val);
            case "ftlike":
                return left != null && val != null && Values.toStr(left).contains(Values.toStr(val).replace("%", ""));
            case "is null":
                return Values.isBlank(left);
            case "is not null":
                return !Values.isBlank(left);
            default:
                throw new IllegalArgumentException("the stand-in store cannot evaluate the compare type \"" + cp + "\" of " + f);
        }
    }

    private static boolean literal(String p) {
        String s = p.trim();
        return s.matches("-?\\d+(\\.\\d+)?") || s.startsWith("'");
    }

    private static boolean in(Object left, Object val) {
        List<Object> list = Values.asList(val);
        for (Object o : list) {
            if (Values.eq(left, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : Values.toStr(pattern).toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toStr(left)).matches();
    }
}
