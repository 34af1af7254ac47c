// Stand-in for the host platform: remembers a user's selections on a form (store entity of UserMemoryBean) and keeps them in the page cache.
package kd.epm.epbs.business.userSelect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.user.UserMemoryBean;

public class UserQuerySelectHelper {
    public static boolean isEmptyUserMemoryBean(UserMemoryBean bean) {
        return bean == null || bean.isEmpty();
    }

    public static void saveAndCache(UserMemoryBean bean, IPageCache pageCache) {
        long user = RequestContext.get().getCurrUserId();
        QFilter mine = new QFilter("user", "=", user).and(new QFilter("app", "=", bean.getProp().getAppId()))
                .and(new QFilter("form", "=", bean.getProp().getFormId())).and(new QFilter("model", "=", bean.getModelId()));
        DeleteServiceHelper.delete(UserMemoryBean.ENTITY, new QFilter[]{mine});
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> e : bean.getValues().entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(UserMemoryBean.ENTITY);
            row.set("user", user);
            row.set("app", bean.getProp().getAppId());
            row.set("form", bean.getProp().getFormId());
            row.set("model", bean.getModelId());
            row.set("field", e.getKey());
            row.set("value", e.getValue() == null ? null : String.valueOf(e.getValue()));
            row.set("json", bean.getSrcJson(e.getKey()) == null ? null : bean.getSrcJson(e.getKey()).toJSONString());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        if (pageCache != null) {
            pageCache.put(UserMemoryBean.ENTITY, JSON.toJSONString(bean.getValues()));
        }
    }
}
