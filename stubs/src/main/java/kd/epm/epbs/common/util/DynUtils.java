// Stand-in for the host platform: the property names of an entity type.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class DynUtils {
    public static List<String> getDynamicTypeProperties(String entityNumber) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        return names;
    }
}
