// Stand-in for the host platform: new data entities and copies of their values.
package kd.epm.epbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtils {
    public static DynamicObject newDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /** Copies the values of the properties both objects have, except the pk; entries are copied row by row. */
    public static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || !to.containsProperty(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(name);
                target.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject copy = target.addNew();
                    copy(row, copy);
                    copy.set("id", row.get("id"));
                }
            } else {
                to.set(name, value);
            }
        }
    }
}
