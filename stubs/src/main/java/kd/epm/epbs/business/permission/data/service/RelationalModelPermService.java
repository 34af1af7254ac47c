// Stand-in for the host platform: row permissions of a relational model, from the store entity "epbs_refmodelperm"
// (model, bizmodel, user id or 0, filter: a serialized QFilter JSON {"property","cp","value"}); no row: no restriction
// (permitted, no filter); rows none of whose filters fits the model: nothing permitted.
package kd.epm.epbs.business.permission.data.service;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.AbstractRefModelHanler;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;

public class RelationalModelPermService<T> {
    private final AbstractRefModelHanler<T> handler;

    public RelationalModelPermService(AbstractRefModelHanler<T> handler) {
        this.handler = handler;
    }

    public RefModelPermBean<T> get(IPermContext ctx, Long bizModelId) {
        handler.init(ctx, bizModelId);
        boolean configured = false;
        for (DynamicObject row : QueryServiceHelper.query("epbs_refmodelperm", "filter", new QFilter[]{
                new QFilter("model", "=", ctx.getModelId()).and(new QFilter("bizmodel", "=", bizModelId))
                        .and(new QFilter("user", "in", new Long[]{RequestContext.get().getCurrUserId(), 0L}))})) {
            JSONObject f = JSON.parseObject(row.getString("filter"));
            if (f == null) {
                continue;
            }
            configured = true;
            handler.handle(new RefModelPermValItem(new HashMap<>(), new QFilter(f.getString("property"), f.getString("cp"), f.get("value"))));
        }
        return new RefModelPermBean<>(handler.getQf(), !configured || handler.getQf() != null, handler.getFields());
    }
}
