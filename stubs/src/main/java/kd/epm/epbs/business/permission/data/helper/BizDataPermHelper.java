// Stand-in for the host platform: catalog trees and object lists filtered by business data permission (nothing is withheld unless the store's permission rows say so),
// and the collection of a user's grants through a permission context's handler.
package kd.epm.epbs.business.permission.data.helper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.business.permission.data.context.BizCataLogBillListPermHandler;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.IBizDataPermHandler;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreeContext;

public class BizDataPermHelper {
    /** The given objects the user may use at the context's level. */
    public static Collection<Long> getRightLists(BizTreeListPermContext ctx, Collection<Long> ids) {
        if (ids == null) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>();
        for (Long id : ids) {
            if (DimPermStore.allows(ctx.getModelId(), ctx.getPermKey(), id, ctx.getDataPermType())) {
                result.add(id);
            }
        }
        return result;
    }

    public static Map<String, List<TreeNode>> createTreeNode(BizTreeListPermContext ctx, TreeContext treeContext) {
        return handler(ctx).createTreeNodes((DynamicTreeContext) treeContext, true);
    }

    public static Map<String, List<TreeNode>> createTreeNode2MulitCate(BizTreeListPermContext ctx, TreeContext treeContext) {
        return handler(ctx).createTreeNodes((DynamicTreeContext) treeContext, false);
    }

    /**
     * The user's grants collected through the context's handler (where it has none: the handler the host's metadata
     * names for the permission key, host/permhandlers.json). Without an epbs_dataperm row of the user (or of
     * everyone) for the context's model and permission key he has all permission; else each member a row grants (his
     * own row before everyone's; permval 1 read, 2 write, 0 nothing) goes to beforeCollect(permval, member of the
     * row's "entity", else of the key). Returns the handler's afterCustomCollect(hasAllPerm, param) where it gives
     * one, else afterCollect(hasAllPerm): permission value -> ids, all permission: getAllMemberIds under the context's.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object collect(BizPermContext ctx, Object param) {
        if (ctx.getHandler() == null) {
            try (InputStream in = BizDataPermHelper.class.getClassLoader().getResourceAsStream("host/permhandlers.json")) {
                String cls = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)).getString(ctx.getPermKey());
                ctx.setHandler((IBizDataPermHandler) Class.forName(String.valueOf(cls)).getDeclaredConstructor().newInstance());
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException("host/permhandlers.json, " + ctx.getPermKey() + ": " + e, e);
            }
        }
        IBizDataPermHandler handler = ctx.getHandler();
        QFilter qf = new QFilter("model", "=", ctx.getModelId()).and(new QFilter("dimension", "=", ctx.getPermKey()))
                .and(new QFilter("user", "in", new Long[]{RequestContext.get().getCurrUserId(), 0L}));
        Map<Long, DynamicObject> grants = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(DimPermStore.ENTITY, "member,entity,user,permval", qf.toArray(), "user")) {
            grants.put(row.getLong("member"), row);
        }
        boolean hasAllPerm = grants.isEmpty();
        for (DynamicObject row : grants.values()) {
            if (row.getInt("permval") > 0) {
                String entity = row.getString("entity");
                handler.beforeCollect(row.getString("permval"), new DataPermMemItem(row.getLong("member"),
                        entity == null || entity.isEmpty() ? ctx.getPermKey() : entity));
            }
        }
        Map<String, Collection<Long>> res = new HashMap<>(handler.afterCollect(hasAllPerm));
        Object custom = handler.afterCustomCollect(hasAllPerm, param);
        if (custom != null) {
            return custom;
        }
        if (hasAllPerm) {
            res.put(String.valueOf(ctx.getDataPermType().getVal()), handler.getAllMemberIds());
        }
        return res;
    }

    private static BizCataLogBillListPermHandler handler(BizTreeListPermContext ctx) {
        return (BizCataLogBillListPermHandler) ctx.getHandler();
    }
}
