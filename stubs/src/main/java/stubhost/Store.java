// Stand-in for the host platform: the one in-process store behind every data stand-in. An entity holds rows
// (maps) keyed by their long pk "id"; references are kept as ids, entries as lists of rows inside the row.
package stubhost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Store {
    /** Section classes of other stand-ins, loaded by name when present. */
    static final String[] SECTION_CLASSES = {
            "stubhost.data.BizDataSection", "stubhost.data.OlapSection", "stubhost.model.ModelSection",
            "stubhost.common.CommonSection", "stubhost.op.OpSection", "stubhost.rules.RulesSection"};

    private static final Map<String, Map<Object, Map<String, Object>>> DATA = new TreeMap<>();
    private static final Map<String, Changes> CHANGES = new TreeMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static List<Section> sections;

    private Store() {
    }

    static final class Changes {
        final Set<Object> inserted = new LinkedHashSet<>();
        final Set<Object> updated = new LinkedHashSet<>();
        final Set<Object> deleted = new LinkedHashSet<>();
    }

    // ---------------------------------------------------------------- loading

    public static void load(Path file) {
        try {
            load(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException(file + ": " + e.getMessage(), e);
        }
    }

    public static void load(InputStream in) {
        try {
            load(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Loads a data file: "entities" into the store, other top-level keys into their sections. */
    public static void load(String json) {
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        for (String key : root.keySet()) {
            Object value = root.get(key);
            if ("entities".equals(key)) {
                JSONObject entities = (JSONObject) value;
                for (String entity : entities.keySet()) {
                    for (Object row : entities.getJSONArray(entity)) {
                        put(entity, (Map<String, Object>) row, false);
                    }
                }
            } else if ("schema".equals(key)) {
                Schema.define((JSONObject) value);
            } else {
                Section s = section(key);
                if (s == null) {
                    throw new IllegalArgumentException("no stand-in loads the data section \"" + key + "\"");
                }
                s.load(value);
            }
        }
    }

    public static synchronized List<Section> sections() {
        if (sections == null) {
            List<Section> list = new ArrayList<>();
            for (String name : SECTION_CLASSES) {
                try {
                    list.add((Section) Class.forName(name).getDeclaredConstructor().newInstance());
                } catch (ClassNotFoundException e) {
                    // that stand-in is not there
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name + ": " + e, e);
                }
            }
            sections = list;
        }
        return sections;
    }

    public static Section section(String key) {
        for (Section s : sections()) {
            if (key.equals(s.key())) {
                return s;
            }
        }
        return null;
    }

    /** Waits for the host thread pools, then empties the store, the change log, every section and the caches. */
    public static synchronized void clear() {
        // background work of the run before (host thread pools) must not write into the next one
        kd.epm.epbs.common.thread.ThreadPoolService.awaitIdle(60000L);
        DATA.clear();
        CHANGES.clear();
        for (Section s : sections()) {
            s.clear();
        }
        Host.clearRecords();
        Host.clearCaches();
        // fields the entity types learned from the rows of the cleared store go too
        Types.clear();
    }

    /** Forgets the changes recorded so far (the runner calls it after loading the data files). */
    public static synchronized void resetChanges() {
        CHANGES.clear();
    }

    // ---------------------------------------------------------------- ids

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Ids are kept as Long; a non-numeric pk stays a String. */
    public static Object key(Object id) {
        id = Values.plain(id);
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = id.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        return s;
    }

    public static boolean isEmptyId(Object id) {
        Object k = key(id);
        return k == null || "".equals(k) || Long.valueOf(0L).equals(k);
    }

    // ---------------------------------------------------------------- reading

    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(DATA.keySet());
    }

    /** The rows of an entity, in insertion order. The maps are the stored ones: read them, don't change them. */
    public static synchronized List<Map<String, Object>> rows(String entity) {
        Map<Object, Map<String, Object>> t = DATA.get(home(entity));
        return t == null ? new ArrayList<Map<String, Object>>() : new ArrayList<>(t.values());
    }

    /** One stored row (read only), or null. */
    public static synchronized Map<String, Object> row(String entity, Object id) {
        Map<Object, Map<String, Object>> t = DATA.get(home(entity));
        return t == null || id == null ? null : t.get(key(id));
    }

    public static synchronized boolean exists(String entity, Object id) {
        return row(entity, id) != null;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Inserts a row, or merges it into the stored row with the same id (entries given are replaced).
     * Values are normalized: DynamicObject -> its pk, locale strings -> text, entries -> lists of rows with ids.
     * Returns the row's id.
     */
    public static Object put(String entity, Map<String, Object> row) {
        return put(entity, row, true);
    }

    private static synchronized Object put(String entity, Map<String, Object> row, boolean track) {
        Schema schema = Schema.of(entity);
        Map<String, Object> norm = normalize(schema, row);
        Object id = norm.get("id");
        Map<Object, Map<String, Object>> t = DATA.computeIfAbsent(home(entity), k -> new LinkedHashMap<>());
        Map<String, Object> old = id == null ? null : t.get(id);
        if (id == null) {
            id = newId();
            norm.put("id", id);
        }
        if (old != null) {
            old.putAll(norm);
            if (track) {
                Changes c = changes(entity);
                if (!c.inserted.contains(id)) {
                    c.updated.add(id);
                }
            }
        } else {
            Map<String, Object> fresh = new LinkedHashMap<>();
            fresh.put("id", id);
            fresh.putAll(norm);
            t.put(id, fresh);
            if (track) {
                Changes c = changes(entity);
                if (c.deleted.remove(id)) {
                    c.updated.add(id);
                } else {
                    c.inserted.add(id);
                }
            }
        }
        return id;
    }

    /** Removes a row; false when there was none. */
    public static synchronized boolean remove(String entity, Object id) {
        Map<Object, Map<String, Object>> t = DATA.get(home(entity));
        Object k = key(id);
        if (t == null || k == null || t.remove(k) == null) {
            return false;
        }
        Changes c = changes(entity);
        if (!c.inserted.remove(k)) {
            c.updated.remove(k);
            c.deleted.add(k);
        }
        return true;
    }

    private static Changes changes(String entity) {
        return CHANGES.computeIfAbsent(home(entity), k -> new Changes());
    }

    /** The entity whose rows an entity has: a form deployed on another entity's table shares that entity's rows. */
    private static String home(String entity) {
        String owner = entity == null ? null : Schema.of(entity).rowsOf;
        return owner != null ? owner : entity;
    }

    private static Map<String, Object> normalize(Schema schema, Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String f = e.getKey();
            Object v = e.getValue();
            if ("id".equals(f)) {
                v = isEmptyId(v) ? null : key(v);
                if (v == null) {
                    continue;
                }
                seen(v);
            } else if (schema.isEntry(f) || isRows(v)) {
                if (v == null) {
                    continue;
                }
                v = normalizeEntries(schema.entry(f), v);
            } else if (schema.isRef(f)) {
                if (v instanceof Map) {
                    v = ((Map<?, ?>) v).get("id");
                }
                v = isEmptyId(v) ? (v == null ? null : 0L) : key(v);
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof com.alibaba.fastjson.JSONArray) {
                v = new ArrayList<Object>((Collection<?>) v);
            }
            String type = schema.types.get(f);
            if (type != null && !(v instanceof List)) {
                v = Values.toType(type, v);
            }
            out.put(f, v);
        }
        return out;
    }

    private static boolean isRows(Object v) {
        if (!(v instanceof List)) {
            return false;
        }
        for (Object o : (List<?>) v) {
            if (!(o instanceof Map || o instanceof DynamicObject)) {
                return false;
            }
        }
        return true;
    }

    private static void seen(Object id) {
        if (id instanceof Long) {
            long l = (Long) id;
            IDS.accumulateAndGet(l, Math::max);
        }
    }

    private static List<Map<String, Object>> normalizeEntries(Schema schema, Object v) {
        List<Map<String, Object>> list = new ArrayList<>();
        int seq = 0;
        for (Object o : Values.asList(v)) {
            seq++;
            Map<String, Object> r;
            if (o instanceof DynamicObject) {
                r = Rows.toRow((DynamicObject) o);
            } else if (o instanceof Map) {
                r = (Map<String, Object>) o;
            } else {
                continue;
            }
            Map<String, Object> n = normalize(schema, r);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("id", n.get("id") == null ? newId() : n.get("id"));
            n.remove("id");
            if (n.get("seq") == null) {
                n.remove("seq");
                e.put("seq", seq);
            }
            e.putAll(n);
            list.add(e);
        }
        return list;
    }

    // ---------------------------------------------------------------- change log and snapshots

    /** {entity: {"inserted": [rows], "updated": [rows], "deleted": [ids]}} for the changes since the last reset. */
    public static synchronized Map<String, Object> changes() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Changes> e : CHANGES.entrySet()) {
            Changes c = e.getValue();
            if (c.inserted.isEmpty() && c.updated.isEmpty() && c.deleted.isEmpty()) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("inserted", rowsOf(e.getKey(), c.inserted));
            m.put("updated", rowsOf(e.getKey(), c.updated));
            m.put("deleted", new ArrayList<>(c.deleted));
            out.put(e.getKey(), m);
        }
        return out;
    }

    private static List<Map<String, Object>> rowsOf(String entity, Collection<Object> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object id : ids) {
            Map<String, Object> r = row(entity, id);
            if (r != null) {
                list.add(r);
            }
        }
        return list;
    }

    /** A deep copy of the store (rows and change log), for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, Map<String, Object>>> data = new TreeMap<>();
        for (Map.Entry<String, Map<Object, Map<String, Object>>> e : DATA.entrySet()) {
            Map<Object, Map<String, Object>> t = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> r : e.getValue().entrySet()) {
                t.put(r.getKey(), copy(r.getValue()));
            }
            data.put(e.getKey(), t);
        }
        Map<String, Changes> changes = new TreeMap<>();
        for (Map.Entry<String, Changes> e : CHANGES.entrySet()) {
            Changes c = new Changes();
            c.inserted.addAll(e.getValue().inserted);
            c.updated.addAll(e.getValue().updated);
            c.deleted.addAll(e.getValue().deleted);
            changes.put(e.getKey(), c);
        }
        return new Object[]{data, changes};
    }

    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, Map<String, Object>>>) s[0]);
        CHANGES.clear();
        CHANGES.putAll((Map<String, Changes>) s[1]);
    }

    /** A deep copy of a row (entries included). */
    public static Map<String, Object> copy(Map<String, Object> row) {
        Map<String, Object> c = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                List<Object> l = new ArrayList<>();
                for (Object o : (List<?>) v) {
                    l.add(o instanceof Map ? copy((Map<String, Object>) o) : o);
                }
                v = l;
            }
            c.put(e.getKey(), v);
        }
        return c;
    }

    static List<Object> idsOf(String entity) {
        Map<Object, Map<String, Object>> t = DATA.get(home(entity));
        return t == null ? Collections.emptyList() : new ArrayList<>(t.keySet());
    }
}
