// Stand-in for the host platform: a light model object kept as a map of field values, with the entity it maps to and helpers to
// read it from, and write it to, data entities.
package kd.epm.epbs.common.model;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynaEntityObject extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
    private static final String ENTITY = "dataEntityNumber";

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public String getDataEntityNumber() {
        return (String) super.get(ENTITY);
    }

    public void setDataEntityNumber(String number) {
        super.put(ENTITY, number);
    }

    public Long getId() {
        Object id = super.get("id");
        return id instanceof Number ? ((Number) id).longValue() : null;
    }

    public void setId(Long id) {
        put("id", id);
    }

    public String getNumber() {
        Object v = get("number");
        return v == null ? null : v.toString();
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public String getName() {
        Object v = get("name");
        return v == null ? null : v.toString();
    }

    public void setName(Object name) {
        put("name", name);
    }

    /** Whether the key is a field of the object (not its bookkeeping). */
    public boolean isIncludeField(Object key) {
        return !ENTITY.equals(key);
    }

    /** Tells which properties the data entity has. */
    protected Predicate<String> getPexist(DynamicObject dyna) {
        return name -> dyna.containsProperty(name);
    }

    /** The value read from the entity, or the default when the entity lacks the property. */
    @SuppressWarnings("unchecked")
    protected <T> T defaultIfNotExist(Predicate<String> exist, String key, T defaultValue, Supplier<?> getter) {
        if (!exist.test(key)) {
            return defaultValue;
        }
        Object v = getter.get();
        return v == null ? defaultValue : (T) v;
    }

    /** The id of a reference (or the plain value). */
    protected long getDynaId(DynamicObject dyna, String key) {
        Object v = dyna.get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** "entry.property" for each property of the entry. */
    protected Set<String> getEntryFields(DataEntityPropertyCollection properties, String entry) {
        Set<String> fields = new LinkedHashSet<>();
        IDataEntityProperty p = properties.get(entry);
        if (p instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty e : ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                    .getProperties()) {
                fields.add(entry + "." + e.getName());
            }
        }
        return fields;
    }

    protected DynamicObject newSimpleDynamicObject() {
        return new DynamicObject(new DynamicObjectType(getDataEntityNumber()));
    }

    /** A data entity holding the object's plain field values. */
    protected DynamicObject convert2SimpleDynamicObject() {
        DynamicObject dyna = newSimpleDynamicObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (isIncludeField(e.getKey()) && !(e.getValue() instanceof Iterable)) {
                dyna.set(e.getKey(), e.getValue());
            }
        }
        return dyna;
    }

    /** The object as rows of an entry under the parent; subclasses with entries override it. */
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        dyna.set("seq", incrementer.incrementAndGet());
        coll.add(dyna);
        return coll;
    }

    /** The object as a data entity: its plain fields, and each list of entry objects as the rows of the entry of that name. */
    public DynamicObject genDynamicObject() {
        DynamicObject dyna = convert2SimpleDynamicObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (isIncludeField(e.getKey()) && e.getValue() instanceof Iterable) {
                DynamicObjectCollection rows = dyna.getDynamicObjectCollection(e.getKey());
                AtomicInteger incrementer = new AtomicInteger();
                for (Object o : (Iterable<?>) e.getValue()) {
                    if (o instanceof DynaEntityObject) {
                        for (DynamicObject row : ((DynaEntityObject) o).genDynamicObjectCollection(dyna, incrementer)) {
                            rows.add(row);
                        }
                    }
                }
            }
        }
        return dyna;
    }
}
