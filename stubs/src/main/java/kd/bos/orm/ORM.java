// Stand-in for the host platform: the ORM on the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubhost.Query;
import stubhost.Store;
import stubhost.Types;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    /** The dataset's rows start .. start + limit - 1 (from 0; all when limit <= 0) as plain rows. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int start, int limit) {
        RowMeta meta = ds.getRowMeta();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            names.add(meta.getFieldName(i));
        }
        DynamicObjectType type = Types.plain("dataset", names);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        int index = 0;
        while (ds.hasNext()) {
            Row row = ds.next();
            if (index++ < start) {
                continue;
            }
            if (limit > 0 && c.size() >= limit) {
                break;
            }
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                o.set(names.get(i), row.get(i));
            }
            c.add(o);
        }
        return c;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.heads(entityName, filters, null, -1).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return stubhost.DataSets.of(algoKey, Query.select(entityName, selectFields, filters, orderBys, 0, top));
    }

    /** Rows start .. start + length - 1 (from 0). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int length) {
        return stubhost.DataSets.of(algoKey, Query.select(entityName, selectFields, filters, orderBys, start, length));
    }
}
