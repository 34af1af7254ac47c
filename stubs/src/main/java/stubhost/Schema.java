// Stand-in for the host platform: the little the store must know about entities (host/entities.json):
// reference fields and their target entity, entries, multi-language fields, value types, column aliases.
package stubhost;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Schema {
    private static final Map<String, Schema> ENTITIES = new ConcurrentHashMap<>();
    private static volatile boolean loaded;

    /** Entity (or entry) name. */
    public final String name;
    /** field -> referenced entity. */
    public final Map<String, String> refs = new LinkedHashMap<>();
    /** entry name -> its schema. */
    public final Map<String, Schema> entries = new LinkedHashMap<>();
    /** field -> long, int, decimal, bool, date, string. */
    public final Map<String, String> types = new LinkedHashMap<>();
    public final Set<String> mlang = new HashSet<>();
    /** field -> column alias. */
    public final Map<String, String> aliases = new HashMap<>();
    /** The entity whose table (and so whose rows) this entity shares, or null. */
    public String rowsOf;
    /** field -> display name (forms deployed at run time name their fields). */
    public final Map<String, String> captions = new HashMap<>();
    /** field -> value a new object starts with (the field's default in the host metadata). */
    public final Map<String, Object> defaults = new HashMap<>();
    /** Database tables of the entity (for the few raw SQL statements). */
    public final Set<String> tables = new HashSet<>();

    private Schema(String name) {
        this.name = name;
    }

    /** The schema of an entity; an empty one for an entity the schema file does not know. */
    public static Schema of(String entity) {
        ensureLoaded();
        Schema s = ENTITIES.get(entity);
        return s != null ? s : new Schema(entity);
    }

    public static Schema empty(String name) {
        return new Schema(name);
    }

    /** The entity whose schema lists the table, or null. */
    public static String entityOfTable(String table) {
        ensureLoaded();
        for (Schema s : ENTITIES.values()) {
            if (s.tables.contains(table.toLowerCase())) {
                return s.name;
            }
        }
        return null;
    }

    public static boolean isKnown(String entity) {
        ensureLoaded();
        return ENTITIES.containsKey(entity);
    }

    /** Adds or replaces entity schemas, in the format of host/entities.json. */
    public static void define(Map<String, Object> json) {
        ensureLoaded();
        put(json);
    }

    private static void put(Map<String, Object> json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            ENTITIES.put(e.getKey(), parse(e.getKey(), (JSONObject) JSON.toJSON(e.getValue())));
        }
    }

    private static synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        try (InputStream in = Schema.class.getClassLoader().getResourceAsStream("host/entities.json")) {
            if (in != null) {
                put(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("host/entities.json: " + e.getMessage(), e);
        }
    }

    private static Schema parse(String name, JSONObject o) {
        Schema s = new Schema(name);
        if (o == null) {
            return s;
        }
        JSONObject refs = o.getJSONObject("refs");
        if (refs != null) {
            for (String k : refs.keySet()) {
                s.refs.put(k, refs.getString(k));
            }
        }
        JSONObject types = o.getJSONObject("types");
        if (types != null) {
            for (String k : types.keySet()) {
                s.types.put(k, types.getString(k));
            }
        }
        JSONObject aliases = o.getJSONObject("aliases");
        if (aliases != null) {
            for (String k : aliases.keySet()) {
                s.aliases.put(k, aliases.getString(k));
            }
        }
        JSONObject defaults = o.getJSONObject("defaults");
        if (defaults != null) {
            s.defaults.putAll(defaults);
        }
        s.rowsOf = o.getString("rowsof");
        JSONObject captions = o.getJSONObject("captions");
        if (captions != null) {
            for (String k : captions.keySet()) {
                s.captions.put(k, captions.getString(k));
            }
        }
        if (o.getJSONArray("tables") != null) {
            for (String t : o.getJSONArray("tables").toJavaList(String.class)) {
                s.tables.add(t.toLowerCase());
            }
        }
        if (o.getJSONArray("mlang") != null) {
            s.mlang.addAll(o.getJSONArray("mlang").toJavaList(String.class));
        }
        JSONObject entries = o.getJSONObject("entries");
        if (entries != null) {
            for (String k : entries.keySet()) {
                s.entries.put(k, parse(k, entries.getJSONObject(k)));
            }
        }
        // a multi-select reference: an entry whose rows point at the target through fbasedataid
        JSONObject multi = o.getJSONObject("multirefs");
        if (multi != null) {
            for (String k : multi.keySet()) {
                Schema m = new Schema(k);
                m.refs.put("fbasedataid", multi.getString(k));
                s.entries.put(k, m);
            }
        }
        return s;
    }

    public boolean isRef(String field) {
        return refs.containsKey(field);
    }

    public boolean isEntry(String field) {
        return entries.containsKey(field);
    }

    public Schema entry(String field) {
        Schema e = entries.get(field);
        return e != null ? e : new Schema(field);
    }

    public Map<String, Schema> entrySchemas() {
        return Collections.unmodifiableMap(entries);
    }
}
