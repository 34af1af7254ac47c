// Stand-in for the host platform: converts between stored rows and DynamicObjects, and saves objects.
package stubhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MuliLangTextProp;

public final class Rows {
    private Rows() {
    }

    /** The stored row as a loaded DynamicObject (references load when read), or null. */
    public static DynamicObject load(String entity, Object id) {
        Map<String, Object> row = Store.row(entity, id);
        return row == null ? null : toObject(entity, row);
    }

    public static DynamicObject toObject(String entity, Map<String, Object> row) {
        MainEntityType t = Types.main(entity);
        DynamicObject o = new DynamicObject(t);
        fill(o, t, row);
        return o;
    }

    /** A new object of the entity with its entries empty and its fields' defaults set. */
    public static DynamicObject newObject(String entity) {
        DynamicObject o = new DynamicObject(Types.full(entity));
        Schema.of(entity).defaults.forEach(o::set);
        return o;
    }

    private static void fill(DynamicObject o, DynamicObjectType t, Map<String, Object> row) {
        for (Map.Entry<String, Object> f : row.entrySet()) {
            IDataEntityProperty p = t.getProperty(f.getKey());
            Object v = f.getValue();
            if (v instanceof List) {
                DynamicObjectType et = p instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : Types.entryType(t, f.getKey());
                DynamicObjectCollection c = o.getDynamicObjectCollection(f.getKey());
                for (Object r : (List<?>) v) {
                    DynamicObject e = new DynamicObject(et);
                    fill(e, et, (Map<String, Object>) r);
                    c.add(e);
                }
            } else if (p instanceof MuliLangTextProp && v != null) {
                OrmLocaleValue l = new OrmLocaleValue();
                if (v instanceof Map) {
                    l.putAll((Map<String, String>) v);
                } else {
                    l.setLocaleValue(v.toString());
                }
                o.set(f.getKey(), l);
            } else {
                o.set(f.getKey(), v);
            }
        }
    }

    /** The object as a row: references as ids, entries as lists of rows. */
    public static Map<String, Object> toRow(DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (IDataEntityProperty p : new ArrayList<>(o.getDynamicObjectType().getProperties())) {
            Object v = o.getValueFast(p.getName());
            if (v == null && p instanceof DynamicCollectionProperty) {
                continue;
            }
            if (v instanceof DynamicObjectCollection || p instanceof DynamicCollectionProperty) {
                List<Map<String, Object>> list = new ArrayList<>();
                if (v instanceof Iterable) {
                    for (Object e : (Iterable<?>) v) {
                        list.add(toRow((DynamicObject) e));
                    }
                }
                v = list;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else {
                v = Values.plain(v);
            }
            row.put(p.getName(), v);
        }
        return row;
    }

    /** Inserts or updates the object in its entity and writes the new ids back into it and its entries. */
    public static Object save(DynamicObject o) {
        return save(o.getDataEntityType().getName(), o);
    }

    public static Object save(String entity, DynamicObject o) {
        Object id = Store.put(entity, toRow(o));
        writeIds(o, Store.row(entity, id));
        return id;
    }

    /**
     * Updates the stored row with the fields the object holds (set or loaded), as the host's update writes only
     * those: a new object carrying an id and a few fields changes just these. Writes nothing when there is no such row.
     */
    public static Object update(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        Map<String, Object> row = toRow(o);
        if (row.get("id") == null || !Store.exists(entity, row.get("id"))) {
            return null;
        }
        try {
            java.lang.reflect.Field held = DynamicObject.class.getDeclaredField("values");
            held.setAccessible(true);
            row.keySet().retainAll(((Map<?, ?>) held.get(o)).keySet());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Object id = Store.put(entity, row);
        writeIds(o, Store.row(entity, id));
        return id;
    }

    private static void writeIds(DynamicObject o, Map<String, Object> row) {
        o.set("id", row.get("id"));
        for (Map.Entry<String, Object> f : row.entrySet()) {
            if (f.getValue() instanceof List && o.getValueFast(f.getKey()) instanceof DynamicObjectCollection) {
                List<?> rows = (List<?>) f.getValue();
                DynamicObjectCollection c = (DynamicObjectCollection) o.getValueFast(f.getKey());
                for (int i = 0; i < c.size() && i < rows.size(); i++) {
                    writeIds(c.get(i), (Map<String, Object>) rows.get(i));
                }
            }
        }
    }
}
