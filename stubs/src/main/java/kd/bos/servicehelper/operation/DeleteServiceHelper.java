// Stand-in for the host platform: deletes rows of the in-memory store; returns how many went.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import stubhost.Query;
import stubhost.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (Map<String, Object> row : Query.heads(entityName, filters, null, -1)) {
            if (Store.remove(entityName, row.get("id"))) {
                n++;
            }
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        if (pks != null) {
            for (Object pk : pks) {
                if (Store.remove(type.getName(), pk)) {
                    n++;
                }
            }
        }
        return n;
    }
}
