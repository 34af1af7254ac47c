// Stand-in for the host platform: a data entity, values by property name. A reference is held as the
// referenced id and loaded from the stand-in store when it is first read; an entry is a DynamicObjectCollection.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import stubhost.Rows;
import stubhost.Values;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id != null ? id : 0L;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The value as held, a reference not loaded (its id, or its DynamicObject if already loaded). */
    public Object getValueFast(String name) {
        return values.get(name);
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        Object v = values.get(name);
        if (v == null && !values.containsKey(name)) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                return Values.plain(values.get(name.substring(0, name.length() - 3)));
            }
            int dot = name.indexOf('.');
            if (dot > 0 && p == null) {
                if ("id".equals(name.substring(dot + 1)) && values.get(name.substring(0, dot)) != null) {
                    return Values.plain(values.get(name.substring(0, dot)));
                }
                Object head = get(name.substring(0, dot));
                if (head instanceof DynamicObject) {
                    return ((DynamicObject) head).get(name.substring(dot + 1));
                }
                return "id".equals(name.substring(dot + 1)) ? Values.plain(head) : null;
            }
            if (p instanceof DynamicCollectionProperty) {
                return getDynamicObjectCollection(name);
            }
            // An unknown name with no dot or suffix gives null in this stub, unlike the platform,
            // which throws for a property its type does not have.
            return null;
        }
        if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp) {
            DynamicObject ref = Rows.load(((BasedataProp) p).getBaseEntityId(), v);
            if (ref == null) {
                return null;
            }
            values.put(name, ref);
            return ref;
        }
        return v;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
            if (base != null && type.getProperty(base) instanceof BasedataProp) {
                values.put(base, value);
                return;
            }
            // An unknown name adds a new property to the type object shared by every DynamicObject
            // built with it, while the platform's DynamicObject rejects a name its type does not
            // define.
            p = type.addProperty(new DynamicProperty(name));
        }
        if (p instanceof MuliLangTextProp && value != null && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue l = new OrmLocaleValue();
            if (value instanceof Map) {
                l.putAll((Map<String, String>) value);
            } else {
                l.setLocaleValue(value.toString());
            }
            value = l;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject o : (DynamicObjectCollection) value) {
                o.setParent(this);
            }
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(IDataEntityProperty property) {
        return getInt(property.getName());
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return getBoolean(property.getName());
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return Values.toStr(v);
    }

    public long getLong(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Integer i = Values.toInt(get(name));
        return i == null ? 0 : i;
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        if (!(p instanceof DynamicCollectionProperty)) {
            type.addProperty(new DynamicCollectionProperty(name, itemType));
        }
        DynamicObjectCollection c = new DynamicObjectCollection(itemType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(name, c);
        return c;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue l = new OrmLocaleValue();
        if (v != null) {
            l.setLocaleValue(Values.toStr(v));
        }
        return l;
    }

    /** As text a data entity is its id, as the stand-in reads it into a text field. */
    @Override
    public String toString() {
        return String.valueOf(getPkValue());
    }
}
