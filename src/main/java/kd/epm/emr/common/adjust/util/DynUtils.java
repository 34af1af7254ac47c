/*
 * Reads form metadata from the entity metadata cache. It uses that metadata to list plain
 * properties, follow dotted reference paths to an id, and build a new data entity from any row so
 * it can be saved as a fresh record.
 */
package kd.epm.emr.common.adjust.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

/**
 * Helpers around entity types and data entities of the adjustment forms.
 */
public class DynUtils {

    private DynUtils() {
    }

    public static DynamicObjectType getDynamicObjectType(String formNum) {
        return EntityMetadataCache.getDataEntityType(formNum);
    }

    /**
     * Names of the form's plain (non-entry) properties.
     */
    public static Collection<String> getDynamicTypeProperties(String formNum) {
        List<String> names = new ArrayList<>(32);
        for (IDataEntityProperty p : getDynamicObjectType(formNum).getProperties()) {
            // Entry properties are left out, so only fields of the head itself are returned.
            if (!(p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    /**
     * The id at the end of a dotted path (a.b or a.b.id) through references; 0 when a reference
     * on the way is empty. cacheKey names the caller's lookup and is only used for messages.
     */
    public static Long getBaseId(String cacheKey, DynamicObject dyn, String path) {
        if (dyn == null) {
            return 0L;
        }
        // For the path "entity.parent.id", the entity reference is read, then its parent
        // reference, then the id of that parent.
        String[] parts = path.split("\\.");
        Object current = dyn;
        for (String part : parts) {
            if (!(current instanceof DynamicObject)) {
                // If a step yields a plain value before the path ends, that value is converted at
                // once and the remaining parts are ignored; a null step gives 0.
                return current == null ? 0L : IDynamicRow.toLong(current);
            }
            DynamicObject d = (DynamicObject) current;
            // When the type has no property named id, the primary key value stands in for it, so
            // "a.id" also works on entities whose key field has another name.
            if ("id".equals(part) && !d.getDynamicObjectType().getProperties().containsKey("id")) {
                current = d.getPkValue();
            } else {
                current = d.get(part);
            }
        }
        return IDynamicRow.toLong(current);
    }

    /**
     * A new data entity of the form filled with the row's values for the form's properties except
     * its primary key (the clone is saved as a new row); null when the row is null.
     */
    public static DynamicObject convertCloneDynamicObject(String formNum, IDynamicRow<?> row) {
        if (row == null) {
            return null;
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(formNum);
        for (IDataEntityProperty p : target.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            // Entry collections and the primary key are skipped, and so are properties the row
            // lacks. For a dataset row with only the fields number and amount, only those two are
            // set and the rest keep their new-entity defaults.
            if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                    || p instanceof kd.bos.entity.property.PKFieldProp || !row.containsProperty(name)) {
                continue;
            }
            target.set(name, row.get(name));
        }
        return target;
    }
}
