// Stand-in for the host platform: copies function permission rows to new forms/items ({app, oldForm, oldItem, app, newForm, newItem} each).
package kd.epm.epbs.business.permission.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

public class AppendPermBySureAppEntPermItemUtil {
    public static PermResult upgrade(List<Object[]> old2New, StringBuilder log) {
        List<DynamicObject> added = new ArrayList<>();
        for (Object[] map : old2New) {
            String oldForm = String.valueOf(map[1]);
            String oldItem = String.valueOf(map[2]);
            String newForm = String.valueOf(map[4]);
            String newItem = String.valueOf(map[5]);
            for (DynamicObject row : QueryServiceHelper.query(ModelPermHelper.ENTITY, "model,user,allow",
                    new QFilter[]{new QFilter("form", "=", oldForm).and(new QFilter("permitem", "=", oldItem))})) {
                QFilter exists = new QFilter("form", "=", newForm).and(new QFilter("permitem", "=", newItem))
                        .and(new QFilter("model", "=", row.getLong("model"))).and(new QFilter("user", "=", row.getLong("user")));
                if (QueryServiceHelper.exists(ModelPermHelper.ENTITY, new QFilter[]{exists})) {
                    continue;
                }
                DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(ModelPermHelper.ENTITY);
                copy.set("model", row.getLong("model"));
                copy.set("user", row.getLong("user"));
                copy.set("form", newForm);
                copy.set("permitem", newItem);
                copy.set("allow", row.getBoolean("allow"));
                added.add(copy);
                log.append(oldForm).append('/').append(oldItem).append(" -> ").append(newForm).append('/').append(newItem).append('\n');
            }
        }
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
        return new PermResult(true, log.toString());
    }
}
