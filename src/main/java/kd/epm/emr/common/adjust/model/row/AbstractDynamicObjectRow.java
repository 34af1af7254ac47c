/*
 * Adapts a data entity to the row interface. Reads resolve dotted paths by walking references,
 * writes go straight to the entity, and copies are made with copyDynamicObject. Subclasses only
 * supply newRow, which wraps referenced or copied entities in the same row kind with the same
 * algoKey.
 */
package kd.epm.emr.common.adjust.model.row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A row backed by a data entity. Dotted paths (a.b.c) go through references.
 */
public abstract class AbstractDynamicObjectRow implements IDynamicRow<DynamicObject> {

    private final String algoKey;
    private DynamicObject data;

    protected AbstractDynamicObjectRow(String algoKey, DynamicObject data) {
        this.algoKey = algoKey;
        this.data = data;
    }

    @Override
    public Object get(String propertyName) {
        // A property whose full name exists on the type is read directly first, so a flat query
        // field named with a dot, such as org.number, is not split.
        if (data.getDynamicObjectType().getProperties().containsKey(propertyName)) {
            return data.get(propertyName);
        }
        int dot = propertyName.indexOf('.');
        // For org.number on a loaded entity, the org reference is wrapped by newRow and asked for
        // number; longer paths recurse one segment at a time. An empty reference gives null rather
        // than an error.
        if (dot > 0) {
            Object ref = data.get(propertyName.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return newRow((DynamicObject) ref).get(propertyName.substring(dot + 1));
            }
            return null;
        }
        // A name without a dot that the type lacks is passed to the data entity as is.
        return data.get(propertyName);
    }

    @Override
    public void set(String propertyName, Object value) {
        // Writes get no path handling, so the name must be a property of this entity itself.
        data.set(propertyName, value);
    }

    @Override
    public boolean containsProperty(String propertyName) {
        return data.getDynamicObjectType().getProperties().containsKey(propertyName);
    }

    @Override
    public DynamicObject getData() {
        return data;
    }

    @Override
    public void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public String getAlgoKey() {
        return algoKey;
    }

    @Override
    public IDynamicRow<DynamicObject> copy(boolean deep) {
        // The copy is wrapped by newRow, so it keeps this row's kind and algoKey.
        return newRow(copyDynamicObject(data, deep));
    }

    protected abstract AbstractDynamicObjectRow newRow(DynamicObject dyn);

    /**
     * A new data entity of the same type with the same values; with deep, entry rows are copied
     * too (references to other entities are shared).
     */
    static DynamicObject copyDynamicObject(DynamicObject src, boolean deep) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            Object v = src.get(p.getName());
            // With deep, each entry row is copied recursively into the copy's own collection.
            if (deep && v instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection target = copy.getDynamicObjectCollection(p.getName());
                for (DynamicObject entry : (kd.bos.dataentity.entity.DynamicObjectCollection) v) {
                    target.add(copyDynamicObject(entry, true));
                }
            } else if (!(v instanceof kd.bos.dataentity.entity.DynamicObjectCollection)) {
                copy.set(p.getName(), v);
            }
        }
        return copy;
    }
}
