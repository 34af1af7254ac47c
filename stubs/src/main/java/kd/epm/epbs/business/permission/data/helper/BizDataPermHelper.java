// Stand-in for the host platform: catalog trees and object lists filtered by business data permission (nothing is withheld unless the store's permission rows say so).
package kd.epm.epbs.business.permission.data.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.business.permission.data.context.BizCataLogBillListPermHandler;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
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

    private static BizCataLogBillListPermHandler handler(BizTreeListPermContext ctx) {
        return (BizCataLogBillListPermHandler) ctx.getHandler();
    }
}
