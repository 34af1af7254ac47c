// Stand-in for the host platform: copies data entities.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import stubhost.Rows;

public class OrmUtils {
    /**
     * A deep copy (entries included) of a DynamicObject. With clearPk the copy and its entry rows have no ids,
     * so saving it inserts new rows.
     */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPk) {
        DynamicObject src = (DynamicObject) dataEntity;
        // The onlyDbProperty argument is ignored in this stub, unlike the platform, where true
        // limits the copy to stored properties.
        Map<String, Object> row = Rows.toRow(src);
        if (clearPk) {
            clearIds(row);
        }
        return Rows.toObject(src.getDataEntityType().getName(), row);
    }

    private static void clearIds(Map<String, Object> row) {
        row.remove("id");
        for (Object v : row.values()) {
            if (v instanceof java.util.List) {
                for (Object e : (java.util.List<?>) v) {
                    if (e instanceof Map) {
                        clearIds((Map<String, Object>) e);
                    }
                }
            }
        }
    }
}
