// Stand-in for the host platform: the log ORM; log entities live in the same in-memory store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import stubhost.Rows;
import stubhost.Store;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public long[] insert(List<DynamicObject> dataEntities) {
        long[] ids = new long[dataEntities.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = (Long) Rows.save(dataEntities.get(i));
        }
        return ids;
    }

    public void update(List<DynamicObject> dataEntities) {
        for (DynamicObject o : dataEntities) {
            String entity = o.getDataEntityType().getName();
            if (!Store.exists(entity, o.getPkValue())) {
                throw new IllegalStateException("no row to update: " + entity + " " + o.getPkValue());
            }
            Rows.save(entity, o);
        }
    }

    public int delete(String entityName, QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    /** At most limit rows (all when limit <= 0), from row start (0 first). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        DynamicObjectCollection all = QueryServiceHelper.query(entityName, selectFields, filters);
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        for (int i = Math.max(start, 0); i < all.size() && (limit <= 0 || page.size() < limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }
}
