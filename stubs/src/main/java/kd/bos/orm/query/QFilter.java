// Stand-in for the host platform: a filter "property cp value" with and/or-ed nested filters.
// The stand-in store evaluates it in memory (stubhost.Filters). fastjson reads it (also inside a bean) from
// {"property", "cp", "value", "nests": [{"op": "and"|"or", "filter": {..}}]} or the toSerializedString form.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;

@JSONType(deserializer = QFilter.JsonReader.class)
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private QFilterHint hint;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
        if (value instanceof String && (this.cp.equals("like") || this.cp.equals("not like"))) {
            String s = (String) value;
            hint = this.cp.equals("like") ? new LikeHint(s.startsWith("%"), s.endsWith("%"))
                    : new NotLikeHint(s.startsWith("%"), s.endsWith("%"));
        }
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(this, false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The nested filters; with true also those nested inside them. */
    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChildren) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    /** A copy, nested filters copied too. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.hint = hint;
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(c, n.isAnd(), n.getFilter().copy()));
        }
        return c;
    }

    /** The filter as filters to be and-ed: split at its and-ed nests when it has no or-ed one. */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[]{this};
            }
        }
        List<QFilter> list = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        head.hint = hint;
        list.add(head);
        for (QFilterNest n : nests) {
            list.addAll(java.util.Arrays.asList(n.getFilter().recombine()));
        }
        return list.toArray(new QFilter[0]);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        JSONArray list = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n.isAnd() ? "AND" : "OR");
            j.put("f", n.getFilter().toJson());
            list.add(j);
        }
        o.put("nests", list);
        return o;
    }

    private static QFilter fromJson(Map<String, Object> o) {
        Object v = o.containsKey("v") ? o.get("v") : o.get("value");
        QFilter f = new QFilter((String) (o.containsKey("p") ? o.get("p") : o.get("property")), (String) o.get("cp"),
                v instanceof JSONArray ? new ArrayList<>((JSONArray) v) : v);
        Object nests = o.get("nests");
        if (nests instanceof JSONArray) {
            for (Object n : (JSONArray) nests) {
                JSONObject j = (JSONObject) n;
                QFilter child = fromJson(j.getJSONObject(j.containsKey("f") ? "f" : "filter"));
                if ("OR".equalsIgnoreCase(j.getString("op"))) {
                    f.or(child);
                } else {
                    f.and(child);
                }
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        for (QFilterNest n : nests) {
            sb.append(n.isAnd() ? " AND (" : " OR (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** Reads a filter written as JSON (fastjson parses and converts beans through it). */
    public static class JsonReader extends JavaBeanDeserializer {
        public JsonReader() {
            super(ParserConfig.getGlobalInstance(), QFilter.class);
        }

        @Override
        public Object createInstance(Map<String, Object> map, ParserConfig config) {
            return fromJson(map);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, java.lang.reflect.Type type, Object fieldName) {
            JSONObject o = parser.parseObject();
            return o == null ? null : (T) fromJson(o);
        }
    }

    /** A filter and-ed or or-ed to another one. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final QFilter owner;
        private final boolean and;
        private final QFilter filter;

        QFilterNest(QFilter owner, boolean and, QFilter filter) {
            this.owner = owner;
            this.and = and;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }

        public String getOp() {
            return and ? "AND" : "OR";
        }

        /** Takes this nest out of its filter. */
        public void remove() {
            owner.nests.remove(this);
        }
    }
}
