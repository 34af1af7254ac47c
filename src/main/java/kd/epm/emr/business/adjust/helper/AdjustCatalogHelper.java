/*
 * Reads and writes the adjustment catalog records stored in "emr_adjustcatalog_new", keyed by a
 * model id and a business-model id. It seeds a "root" record when one is missing and turns the
 * stored records into a TreeNode hierarchy. It also loads a saved AdjustCatalogScheme or builds a
 * default one. Both the loaded and the default scheme pass through repairAdjustCatalogScheme,
 * which adds spread dimensions from the model cache and trims both dimension sets to the business
 * model's dimensions. getAdjustCatalogTreeNode seeds the root before querying, so the tree finds a
 * root unless either id is 0.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * Static helpers only; the two public type lists are the only state they share.
 */
public class AdjustCatalogHelper {

    /**
     * Dimension types looked up, in this order, by buildDefaultAdjustCatalogScheme; each one found
     * becomes a key of the common map.
     */
    public static List<DimTypeEnum> commonDimTypeSet = Arrays.asList(DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period, DimTypeEnum.Process, DimTypeEnum.Currency);

    /**
     * Dimension types that repairAdjustCatalogScheme never adds to the spread set.
     */
    public static List<DimTypeEnum> hideDimTypeSet = Arrays.asList(DimTypeEnum.Route, DimTypeEnum.From);



    /**
     * Either branch returns a scheme that has already been repaired against the current model: the
     * saved one by queryAdjustCatalogById, the default one by buildDefaultAdjustCatalogScheme.
     */
    public static AdjustCatalogScheme queryDesignerPageLayout(Long modelId, Long bizModelId, Long  catalogId) {
        // 先查询已保存的布局
        AdjustCatalogScheme designPageLayout = queryAdjustCatalogById(catalogId);
        if (designPageLayout == null) {
            // 默认布局
            designPageLayout = buildDefaultAdjustCatalogScheme(modelId, bizModelId);
        }
        return designPageLayout;
    }

    /**
     * 初始化模型的根节点信息
     * @param modelId
     * @param bizModelId
     */
    public static void initRootCatalogNode(Long modelId, Long bizModelId) {
        // Zero ids skip seeding; a null Long would throw here when it is unboxed for the
        // comparison.
        if (modelId == 0 || bizModelId == 0) {
            return;
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("bizmodel", "=", bizModelId);
        qf.and("number", "=", "root");
        // The root is found by number "root" within the model pair and is created only when it is
        // absent, so repeated calls add no second root.
        if (!QueryServiceHelper.exists("emr_adjustcatalog_new", qf.toArray())) {
            // The root's dimension layout is the default scheme as it stands at creation time.
            AdjustCatalogScheme scheme = buildDefaultAdjustCatalogScheme(modelId, bizModelId);
            DynamicObject rootDyn = scheme.toDynamicObject();
            rootDyn.set("model", modelId);
            rootDyn.set("bizmodel", bizModelId);
            rootDyn.set("number", "root");
            rootDyn.set("name", ResManager.getLocaleString("分录分类", "AdjustCatalogHelper_1", "epm-emr-business"));
            rootDyn.set("order",0);
            rootDyn.set("modifier", RequestContext.get().getCurrUserId());
            rootDyn.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{rootDyn});
        }
    }

    /**
     * 获取树节点信息
     * @param modelId
     * @param bizModelId
     * @param typeEnum
     * @return
     */
    public static TreeNode getAdjustCatalogTreeNode(Long modelId, Long bizModelId, ShowTypeEnum typeEnum) {
        //不存在则生成一条默认的根节点的信息
        AdjustCatalogHelper.initRootCatalogNode(modelId, bizModelId);
        TreeNode rootNode = new TreeNode();
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("bizmodel", "=", bizModelId);
        // Only the fields needed for labels, sorting and parent grouping are queried.
        DynamicObjectCollection dyns = QueryServiceHelper.query("emr_adjustcatalog_new","id,number,name,order,parent.id",qf.toArray());
        if(dyns != null && !dyns.isEmpty()){
            // With no "root" row (for example when the ids were 0 and nothing was seeded), the
            // empty TreeNode created above is returned.
            DynamicObject rootDyn = dyns.stream().filter(e -> "root".equals(e.getString("number"))).findFirst().orElse(null);
            if(rootDyn != null){
                //根节点
                rootNode = new TreeNode("", rootDyn.getString("id"),
                        getDisplayName(typeEnum, rootDyn));
                //非根节点
                Map<String, List<DynamicObject>> listMap;
                // Groups every row by its parent id as a string and sorts each group ascending by
                // order. For example, rows A (order 2) and B (order 1) under the root give rootId
                // -> [B, A].
                listMap = dyns.stream()
                        .collect(Collectors.groupingBy(e -> e.getString("parent.id")
                                , Collectors.collectingAndThen(Collectors.toList(),
                                        groupList -> groupList.stream()
                                                .sorted(Comparator.comparingInt(e ->e.getInt("order")))
                                                .collect(Collectors.toList())
                                        )));
                // The string keys line up because each TreeNode id is the record id read with
                // getString, the same form as "parent.id".
                fillCatalogNode(rootNode, listMap, typeEnum);
            }
        }
        return rootNode;
    }

    /**
     * 填充目录节点
     * @param rootNode
     * @param listMap
     * @param typeEnum
     */
    private static void fillCatalogNode(TreeNode rootNode, Map<String, List<DynamicObject>> listMap, ShowTypeEnum typeEnum) {
        // With an empty map the root gets no children and no leaf flag.
        if(rootNode == null || listMap.isEmpty()){
            return;
        }
        // Iterative depth-first walk with an explicit stack, so deep catalogs do not grow the call
        // stack; each node's children are attached in sorted order even though they are popped in
        // reverse.
        Deque<TreeNode> stack = new ArrayDeque<>();
        stack.push(rootNode);
        while (!stack.isEmpty()) {
            TreeNode currentNode = stack.pop();
            List<DynamicObject> subDyns = listMap.get(currentNode.getId());
            if (subDyns != null && !subDyns.isEmpty()) {
                for (DynamicObject subDyn : subDyns) {
                    TreeNode subNode = new TreeNode(currentNode.getId(), subDyn.getString("id"),
                            getDisplayName(typeEnum, subDyn));
                    currentNode.addChild(subNode);
                    stack.push(subNode);
                }
                // A node is a leaf only when no row names it as its parent.
                currentNode.setLeaf(false);
            }else{
                currentNode.setLeaf(true);
            }
        }
    }

    /**
     * 获取显示属性
     * @param typeEnum
     * @param dyn
     * @return
     */
    public static String getDisplayName(ShowTypeEnum typeEnum, DynamicObject dyn) {
        // NUMBER and SHOWNUMBER both show the number. NUMNAME and SHOWNUMBERNAME both show number,
        // one space, then name, e.g. "A01 Sales". Any other type falls back to the name.
        if (typeEnum.equals(ShowTypeEnum.NUMBER)) {
            return dyn.getString("number");
        }
        if (typeEnum.equals(ShowTypeEnum.NAME)) {
            return dyn.getString("name");
        }
        if (typeEnum.equals(ShowTypeEnum.NUMNAME)) {
            return dyn.getString("number") + " " + dyn.getString("name");
        }
        if (typeEnum.equals(ShowTypeEnum.SHOWNUMBER)) {
            return dyn.getString("number");
        }
        if (typeEnum.equals(ShowTypeEnum.SHOWNUMBERNAME)) {
            return dyn.getString("number") + " " + dyn.getString("name");
        }
        return dyn.getString("name");
    }

    public static AdjustCatalogScheme queryAdjustCatalogById(Long catalogId) {
        // The existence check lets a missing id return null instead of loading, and
        // queryDesignerPageLayout then falls back to the default.
        if (QueryServiceHelper.exists("emr_adjustcatalog_new", catalogId)) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle(catalogId, "emr_adjustcatalog_new");
            AdjustCatalogScheme scheme = new AdjustCatalogScheme(catalogId, dyn.getLong("parent.id"),
                    dyn.getLong("model.id"), dyn.getLong("bizmodel.id"), dyn.getString("number"),
                    dyn.getLocaleString("name"), dyn.getDynamicObjectCollection("dimset"));
            // Repair uses the model ids read from the stored record, not ids supplied by a caller.
            repairAdjustCatalogScheme(dyn.getLong("model.id"), dyn.getLong("bizmodel.id"), scheme);
            return scheme;
        }
        return null;
    }

    public static AdjustCatalogScheme buildDefaultAdjustCatalogScheme(Long modelId, Long bizModelId) {
        EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
        // Insertion-ordered, so common dimensions keep the order of commonDimTypeSet; each key
        // maps to a single space.
        Map<Long, String> commonDimMemMap = new LinkedHashMap<>(16);
        Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);
        commonDimTypeSet.forEach((dimTypeEnum) -> {
            // A type with no main dimension, or whose dimension number is not in the business
            // model, adds nothing.
            DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, dimTypeEnum);
            if (dimensionBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimensionBean.getNumber());
                if (bizModelDim != null) {
                    commonDimMemMap.put(bizModelDim.getDimensionId(), " ");
                }
            }

        });
        // The spread set starts empty and is filled only by the repair call below.
        AdjustCatalogScheme defaultAdjustCatalogScheme = new AdjustCatalogScheme(modelId, bizModelId, "DefaultLayoutScheme", new LocaleString("DefaultLayoutScheme"), commonDimMemMap, spreadDimMemSet);
        repairAdjustCatalogScheme(modelId, bizModelId, defaultAdjustCatalogScheme);
        return defaultAdjustCatalogScheme;
    }

    /***
     * 查漏补缺一些必要的数据。动态维度
     */
    public static void repairAdjustCatalogScheme(Long modelId, Long bizModelId, AdjustCatalogScheme defaultAdjustCatalogScheme) {
        // 公共维度成员
        Map<Long, String> commonDimMap = defaultAdjustCatalogScheme.getCommonDimMemMap();
        EpbsModelCache epbsModelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

        // Multi models that are not extended walk their dimension ids; relation or extended multi
        // models walk their field-map keys instead.
        if (bizModelBean.isMultiAndNotExtModel()) {
            for (long dimId : bizModelBean.getDimensions()) {
                // 选择的维度中没有这个维度id。并且维度类型不在隐藏的维度类型中
                if (!commonDimMap.containsKey(dimId) && !hideDimTypeSet.contains(((DimensionBean) epbsModelCache.getDimensionById(dimId)).getDimType().getDimTypeEnum())) {
                    defaultAdjustCatalogScheme.getSpreadDimMemSet().add(dimId);
                }
            }
        } else if (bizModelBean.isRelationModelOrExtMultiModel()) {
            for (Map.Entry<Long, BizModelFieldBean> fieldBeanEntry : bizModelBean.getBizModelFieldMap().entrySet()) {
                //没有这个id并且维度类型不在隐藏的维度类型中
                if (!commonDimMap.containsKey(fieldBeanEntry.getKey())) {
                    // A field with dimension id 0 has no dimension whose type could be checked, so
                    // it is added directly and filtered only by the retainAll below.
                    if (fieldBeanEntry.getValue().getDimensionId() == 0) {
                        //衍生字段先直接将展开的成员在这里放上，下面再统一判断
                        defaultAdjustCatalogScheme.getSpreadDimMemSet().add(fieldBeanEntry.getKey());
                        continue;
                    }
                    if (!hideDimTypeSet.contains(((DimensionBean) epbsModelCache.getDimensionById((fieldBeanEntry.getValue()).getDimensionId())).getDimType().getDimTypeEnum())) {
                        defaultAdjustCatalogScheme.getSpreadDimMemSet().add(fieldBeanEntry.getKey());
                    }
                }
            }
        }

        // Cuts the spread set to the business model's dimension ids, dropping stale ids from a
        // saved dimset and any field keys added above that are not among those dimensions.
        defaultAdjustCatalogScheme.getSpreadDimMemSet().retainAll(bizModelBean.getDimensions());
        // retainAll on the key set also removes the matching map entries.
        defaultAdjustCatalogScheme.getCommonDimMemMap().keySet().retainAll(bizModelBean.getDimensions());

    }

    /**
     * 设置过滤条件
     * @param basedataEdit
     * @param modelId
     * @param bizModelId
     */
    public static void setAdjustCatalogFilter(BasedataEdit basedataEdit, Long modelId, Long bizModelId) {
        // The listener runs each time the F7 picker opens, using the ids captured at registration.
        basedataEdit.addBeforeF7SelectListener(v -> {
            v.addCustomQFilter(new QFilter("model", "=", modelId)
                    .and("bizmodel", "=", bizModelId));
            // The cast requires the picker to be shown through a ListShowParameter.
            ListShowParameter formShowParameter = (ListShowParameter) v.getFormShowParameter();
            formShowParameter.setCaption(ResManager.loadKDString("分录分类", "AdjustCatalogHelper_1", "epm-emr-business"));
            // Most recently modified catalogs are listed first.
            formShowParameter.getListFilterParameter().setOrderBy("modifydate desc");
        });
    }


}
