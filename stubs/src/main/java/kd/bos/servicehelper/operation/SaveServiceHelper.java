// Stand-in for the host platform: saves data entities into the in-memory store (insert, or update by id).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import stubhost.Rows;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        if (dataEntities != null) {
            for (DynamicObject o : dataEntities) {
                Rows.save(o);
            }
        }
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        if (dataEntities != null) {
            for (Object o : dataEntities) {
                Rows.save(type.getName(), (DynamicObject) o);
            }
        }
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities, OperateOption option) {
        return save(type, dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    /** Writes only the fields each object holds into its stored row. */
    public static void update(DynamicObject[] dataEntities) {
        if (dataEntities != null) {
            for (DynamicObject o : dataEntities) {
                Rows.update(o);
            }
        }
    }

    /** The stand-in keeps no entity cache. */
    public static void clearDataEntityCache(String entityName) {
    }
}
