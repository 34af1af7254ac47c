/*
 * Keeps a bill's values in a name-keyed map that subclasses fill and read. loadDynaObj2Model
 * copies the common fields out of a data entity, and the typed getters read them back with
 * fallbacks. defaultIfNull is the conversion hook that turns empty values into defaults before
 * they are stored. Nothing is read from the data entity after loading, so the map is the only
 * state.
 */
package kd.epm.emr.common.adjust.model.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * In-memory model of a bill shown in a spread page: its properties by name, loaded from the
 * bill's data entity. Subclasses add typed accessors and load their own fields.
 */
public class SpreadDynaEntityObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataEntityNumber;
    private final Map<String, Object> values = new HashMap<>(32);

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }

    public Object get(String key) {
        return values.get(key);
    }

    /**
     * The value, or dflt when it is absent.
     */
    public Object get(String key, Object dflt) {
        Object v = values.get(key);
        // A key stored with a null value also yields dflt, the same as a missing key.
        return v == null ? dflt : v;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public long getId() {
        Object id = values.get("id");
        // An absent or non-numeric id gives 0, so an unloaded object reads as id 0 instead of
        // failing.
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    public long getModelId() {
        Object id = values.get("model");
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    public String getNumber() {
        return (String) values.get("number");
    }

    /**
     * The name as loaded: plain text or a multilingual text.
     */
    public Object getName() {
        return values.get("name");
    }

    /**
     * Loads id, number, name and model from the bill's data entity.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        put("id", dyna.getLong("id"));
        put("number", dyna.getString("number"));
        put("name", dyna.get("name"));
        // The model property may hold a referenced data entity, whose id is taken, or a plain
        // number. A null or empty model stores 0L, so getModelId then returns 0.
        put("model", defaultIfNull(dyna.get("model"), 0L, v -> v instanceof DynamicObject
                ? ((DynamicObject) v).getLong("id") : ((Number) v).longValue()));
    }

    /**
     * dflt when value is null or empty text, else value converted by func.
     */
    protected Object defaultIfNull(Object value, Object dflt, Function<Object, Object> func) {
        // Empty text counts as absent, like null, so a blank field never reaches func, which may
        // assume a number or a reference.
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return dflt;
        }
        return func.apply(value);
    }
}
