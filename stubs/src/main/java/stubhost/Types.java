// Stand-in for the host platform: entity types built from the schema and from the fields the stored rows have.
package stubhost;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;

public final class Types {
    private static final Map<String, MainEntityType> MAIN = new ConcurrentHashMap<>();

    private Types() {
    }

    /** The type of an entity from the schema (fields are added as objects get values). */
    public static MainEntityType main(String entity) {
        return MAIN.computeIfAbsent(entity, Types::fresh);
    }

    /** A new type of the entity from the schema, not shared (a form page's, whose fields are its own). */
    public static MainEntityType fresh(String entity) {
        MainEntityType m = new MainEntityType(entity);
        define(m, Schema.of(entity));
        return m;
    }

    /** The type of an entity: schema fields plus every field its stored rows have. */
    public static MainEntityType full(String entity) {
        MainEntityType t = main(entity);
        for (Map<String, Object> row : Store.rows(entity)) {
            addFields(t, Schema.of(entity), row);
        }
        return t;
    }

    /** The entry type of a field, added to the type when it is not there yet. */
    public static EntryType entryType(DynamicObjectType t, String field) {
        if (t.getProperty(field) instanceof EntryProp) {
            return (EntryType) ((EntryProp) t.getProperty(field)).getDynamicCollectionItemPropertyType();
        }
        EntryType et = new EntryType(field);
        define(et, t instanceof MainEntityType ? Schema.of(t.getName()).entry(field) : Schema.empty(field));
        t.addProperty(new EntryProp(field, et));
        return et;
    }

    public static void clear() {
        MAIN.clear();
    }

    private static void define(EntityType t, Schema s) {
        t.addProperty(new PKFieldProp("id"));
        for (Map.Entry<String, String> r : s.refs.entrySet()) {
            t.addProperty(new BasedataProp(r.getKey(), r.getValue()));
        }
        for (String f : s.mlang) {
            t.addProperty(new MuliLangTextProp(f));
        }
        for (Map.Entry<String, String> f : s.types.entrySet()) {
            if (t.getProperty(f.getKey()) == null) {
                DynamicProperty p = new DynamicProperty(f.getKey());
                p.setPropertyType(javaType(f.getValue()));
                t.addProperty(p);
            }
        }
        for (Map.Entry<String, Schema> e : s.entries.entrySet()) {
            EntryType et = new EntryType(e.getKey());
            define(et, e.getValue());
            if (!(e.getValue().types.containsKey("seq"))) {
                DynamicProperty seq = new DynamicProperty("seq");
                seq.setPropertyType(Integer.class);
                et.addProperty(seq);
            }
            t.addProperty(new EntryProp(e.getKey(), et));
        }
        for (Map.Entry<String, String> a : s.aliases.entrySet()) {
            if (t.getProperty(a.getKey()) instanceof DynamicProperty) {
                ((DynamicProperty) t.getProperty(a.getKey())).setAlias(a.getValue());
            }
        }
        for (Map.Entry<String, String> c : s.captions.entrySet()) {
            if (t.getProperty(c.getKey()) instanceof DynamicProperty) {
                ((DynamicProperty) t.getProperty(c.getKey())).setDisplayName(new LocaleString(c.getValue()));
            }
        }
    }

    private static void addFields(DynamicObjectType t, Schema s, Map<String, Object> row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            Object v = f.getValue();
            if (v instanceof List) {
                EntryType et = entryType(t, f.getKey());
                for (Object r : (List<?>) v) {
                    if (r instanceof Map) {
                        addFields(et, s.entry(f.getKey()), (Map<String, Object>) r);
                    }
                }
            } else if (t.getProperty(f.getKey()) == null) {
                DynamicProperty p = new DynamicProperty(f.getKey());
                if (v != null) {
                    p.setPropertyType(v.getClass());
                }
                t.addProperty(p);
            }
        }
    }

    private static Class<?> javaType(String type) {
        switch (type) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return java.math.BigDecimal.class;
            case "bool":
                return Boolean.class;
            case "date":
                return java.util.Date.class;
            case "string":
                return String.class;
            default:
                return Object.class;
        }
    }

    /** A plain type for query results, one property per selected field. */
    public static DynamicObjectType plain(String name, List<String> fields) {
        DynamicObjectType t = new DynamicObjectType(name);
        for (String f : fields) {
            t.addProperty(new DynamicProperty(f));
        }
        return t;
    }

    static Schema schemaOf(DynamicObject o) {
        return Schema.of(o.getDataEntityType().getName());
    }
}
