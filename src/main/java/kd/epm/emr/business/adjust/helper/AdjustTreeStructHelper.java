/*
 * Builds a TreeNode hierarchy of one main dimension's members in a view, restricted by read-write
 * permission and by organization version. initMainEntity gathers the member ids under the root and
 * marks for exclusion those a non-admin user may not use, keeping the ancestors of permitted ones.
 * It also excludes those the version filter does not return, then hands this exclusion set to
 * fillNode. fillNode walks the member tree with an explicit stack and skips excluded members with
 * their whole subtrees. getDisplayName supplies node text for the chosen show type.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.collection.AllParentMemIterable;

public class AdjustTreeStructHelper {

    /**
     * 初始化主维度树
     *
     * @param modelId  模型id
     * @param mainDimId 主实体或维度id
     * @param viewId    视图id
     * @param rootId    假如不从根节点开始查询，则rootId使用传入节点id
     * @param showTypeEnum 显示风格（名称、编码等）
     * @param isContainsLeaf 是否包含叶子节点
     * @param param 组织版本过滤参数
     * @return 树根节点
     */
    public static TreeNode initMainEntity(Long modelId, Long mainDimId, Long viewId, Long rootId, ShowTypeEnum showTypeEnum, boolean isContainsLeaf, FilterOrgStructParam param) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        TreeNode node = new TreeNode();
        DimensionBean entity = modelCache.getDimensionById(mainDimId);
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, mainDimId);
        ViewBean viewBean = modelCache.getViewById(viewId);
        // A null rootId starts from the view's root member; otherwise the given member is the
        // root.
        MemberBean rootMember = (rootId == null) ? epbsMemberCache.getRootMember(viewBean.getId()) : epbsMemberCache.getMember(rootId);
        //不填root节点需要过滤有无填报权限的节点
        Set<Long> allIds = epbsMemberCache.getAllChildIncludeSelf(rootMember.getId()).stream()
                .filter(e->isContainsLeaf || !e.isLeaf())
                .map(BaseBean::getId)
                .collect(Collectors.toSet());
        Set<Long> needRemoveIds = new HashSet<>(16);
        PermContext<EpbsPermContext> ctx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        // Permission filtering runs only for non-admins and only when the tree starts at the view
        // root; an explicit rootId skips it.
        if(!ctx.isAdmin() && rootId == null){
            ctx.setViewId(viewBean.getId());
            // Cast to Set because the result is extended below with ancestor ids.
            Set<Long> hasWriteIds = (Set<Long>) DimPermFactory.getInstance().getMembIds(ctx
                    ,entity.getNumber()
                    ,allIds);
            //插入祖先节点
            Set<Long> allParents = hasWriteIds.stream()
                    .map(id -> new AllParentMemIterable().getMemberIdList(epbsMemberCache.getMember(id)))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            hasWriteIds.addAll(allParents);
            // Excludes every candidate that is neither permitted nor an ancestor of a permitted
            // member.
            needRemoveIds = allIds.stream().filter(id -> !hasWriteIds.contains(id)).collect(Collectors.toSet());
        }
        allIds.removeAll(needRemoveIds);
        // The version filter sees only ids that passed the permission step; ids it does not return
        // are then added to the exclusion set.
        Set<Long> effectOrgSet = EntityVersioningUtil.filterEntityByVersion(param, new ArrayList<>(allIds));
        allIds.removeAll(effectOrgSet);
        needRemoveIds.addAll(allIds);
        // An excluded member prunes its entire subtree, since its children are never reached.
        fillNode(node, rootMember, needRemoveIds, showTypeEnum, isContainsLeaf);
        return node;
    }

    public static TreeNode initMainEntity(Long modelId, Long mainDimId, Long viewId, ShowTypeEnum showTypeEnum, boolean isContainsLeaf, FilterOrgStructParam param) {
        return initMainEntity(modelId, mainDimId, viewId, null, showTypeEnum, isContainsLeaf, param);
    }

    /**
     * Leaves node empty when the root bean is null, is a leaf while leaves are excluded, or is in
     * the exclusion set.
     */
    private static void fillNode(TreeNode node, MemberBean bean, Set<Long> needRemoveIds, ShowTypeEnum typeEnum, boolean isContainsLeaf) {
        if (bean == null) {
            return;
        }
        // 如果该节点为叶子节点且排除叶子节点,直接返回
        if (!isContainsLeaf && bean.isLeaf()) {
            return;
        }
        // 如果该节点需要被移除,直接返回
        if (needRemoveIds.contains(bean.getId())) {
            return;
        }
        // 初始化根节点
        node.setText(getDisplayName(typeEnum, bean));
        node.setId(bean.getId() + "");

        // 使用栈来模拟递归处理
        Deque<Pair<TreeNode, MemberBean>> stack = new ArrayDeque<>();
        // A stack instead of recursion avoids deep call chains on tall hierarchies; each node's
        // child list still keeps member order.
        stack.push(new Pair<>(node, bean));

        while (!stack.isEmpty()) {
            Pair<TreeNode, MemberBean> currentPair = stack.pop();
            TreeNode currentNode = currentPair.p1;
            MemberBean currentBean = currentPair.p2;

            // 如果当前节点有子节点
            if (CollectionUtils.isNotEmpty(currentBean.getChildren())) {
                // A member whose children are all filtered out becomes a leaf node, even though
                // the member itself has children.
                List<TreeNode> childNodes = new ArrayList<>();
                for (MemberBean child : currentBean.getChildren()) {
                    // 如果子节点需要被移除或不符合条件则跳过
                    if (needRemoveIds.contains(child.getId()) || (child.isLeaf() && !isContainsLeaf)) {
                        continue;
                    }
                    // 创建子节点
                    TreeNode childNode = new TreeNode();
                    // The parent id is the current node's id string.
                    childNode.setParentid(currentNode.getId());
                    childNode.setText(getDisplayName(typeEnum, child));
                    childNode.setId(child.getId() + "");

                    // 将子节点添加到列表中
                    childNodes.add(childNode);

                    // 将子节点和子节点的成员对象压入栈
                    stack.push(new Pair<>(childNode, child));
                }

                // 如果有子节点，设置当前节点的子节点列表
                if (CollectionUtils.isNotEmpty(childNodes)) {
                    currentNode.setChildren(childNodes);
                }
                // 没有符合条件的子节点时标记该节点为叶子节点
                currentNode.setLeaf(CollectionUtils.isEmpty(childNodes));
            } else {
                // 没有子节点，直接标记为叶子节点
                currentNode.setLeaf(true);
            }
        }
    }


    /**
     * NUMNAME and SHOWNUMBERNAME join two parts with one space, giving for example number "1001"
     * and name "Sales" as "1001 Sales"; any other show type falls back to the name.
     */
    public static String getDisplayName(ShowTypeEnum typeEnum, MemberBean bean) {
        if (typeEnum.equals(ShowTypeEnum.NUMBER)) {
            return bean.getNumber();
        } else if (typeEnum.equals(ShowTypeEnum.NAME)) {
            return bean.getNameString();
        } else if (typeEnum.equals(ShowTypeEnum.NUMNAME)) {
            return bean.getNumber() + " " + bean.getNameString();
        } else if (typeEnum.equals(ShowTypeEnum.SHOWNUMBER)) {
            return bean.getShowNumber();
        } else if (typeEnum.equals(ShowTypeEnum.SHOWNUMBERNAME)) {
            return bean.getShowNumber() + " " + bean.getNameString();
        }
        return bean.getNameString();
    }
}
