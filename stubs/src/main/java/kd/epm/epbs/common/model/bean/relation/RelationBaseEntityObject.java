// Stand-in for the host platform: base of light objects that stand for a field of a relation model.
package kd.epm.epbs.common.model.bean.relation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class RelationBaseEntityObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public abstract String getName();

    public Object get(String key) {
        return values.get(key);
    }

    /** A stored value, or the default when none is stored. */
    public Object get(String key, Object defaultValue) {
        Object v = values.get(key);
        return v == null ? defaultValue : v;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
