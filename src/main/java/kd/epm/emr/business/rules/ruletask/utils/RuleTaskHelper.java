/*
 * Static helpers for rule tasks cover several jobs: checking task numbers, changing status,
 * generating a default task for a rule category, resolving a task's rule ids, building and running
 * a node flow, and tracking stop and running state. In generation, generateTask gathers the
 * category tree's enabled rules with getRuleIdsByCateId. It then builds a new entity or refreshes
 * an existing one, fills in the begin, rule and end nodes, and saves through the data service. In
 * execution, executeRuleTask builds a flow from the task's nodes and relations; each step creates
 * its successor only when its route function is called with the step's result. Stop flags and
 * running status are kept in the app cache under keys scoped by account id and task log id, and
 * running tasks are found through task log records.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskSourceEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleExecuteGroup;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigCommon;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlow;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskFlowNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataService;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataServiceImpl;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.emr.business.rules.ruletask.service.flow.TaskFlowExecuteServiceImpl;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.business.rules.webapi.RuleExecuteServiceHelper;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * @Classname RuleTaskHelper
 * @Description 规则任务业务帮助类
 */
public class RuleTaskHelper {

    // region 校验
    public static boolean checkExistNum(Long domainId,String number,Long ingoreId){
        // Returns true when another task in the same domain already uses this number; passing the
        // edited task's own id as ingoreId keeps it from clashing with itself.
        QFBuilder qb = new QFBuilder();
        qb.add("domain","=",domainId);
        qb.add("number","=",number);
        if (ingoreId!=null) {
            qb.add("id", "!=", ingoreId);
        }
        return QueryServiceHelper.exists("emr_rule_task_entity", qb.toArray());
    }

    /**
     * Every task found by id gets the same status plus the current user and the current time as
     * modifier and modify time, and all are written back in one save call.
     */
    public static void updateStatus(Set<Long> taskId, RuleStatusEnum status) {
        DynamicObject[] doc = BusinessDataServiceHelper.load(taskId.toArray(),
                EntityMetadataCache.getDataEntityType("emr_rule_task_entity"));
        for (DynamicObject dyn : doc) {
            dyn.set("status", status.getStatus());
            dyn.set("modifier",  RequestContext.get().getCurrUserId());
            dyn.set("modifytime", new Date());
        }
        SaveServiceHelper.save(doc);
    }
    // endregion

    // region 自动生成任务设计

    public static void generateTask(Long modelId,Long domainId,Long catalogId){
        // Each domain and catalog pair has at most one generated task, so the existing one is
        // found by those two fields.
        DynamicObject taskDyn=BusinessDataServiceHelper.loadSingle("emr_rule_task_entity",
                new QFilter[]{new QFilter("domain","=",domainId),new QFilter("rulecatalog","=",catalogId)});
        DynamicObject catalogDyn = QueryServiceHelper.queryOne("emr_rule_category", "id,number,name",
                new QFilter[]{new QFilter("id", "=", catalogId)});
        // Covers enabled rules of the catalog and all its descendant catalogs, in tree order then
        // rule sequence.
        List<Long> ruleIds = getRuleIdsByCateId(domainId, catalogId);
        // With no enabled rules left, the catalog's task is deleted instead of being kept with an
        // empty rule node, and nothing is saved.
        if(CollectionUtils.isEmpty(ruleIds)){
            // 移除任务所有设置
            if(taskDyn!=null){
                DeleteServiceHelper.delete("emr_rule_task_entity",
                        new QFilter[]{new QFilter("domain","=",domainId),new QFilter("rulecatalog","=",catalogId)});
            }
            return;
        }
        final RuleTaskEntity ruleTaskEntity;
        // A new task gets number, name, source and dimension parameters; an existing one keeps its
        // header and only has its nodes, relations and rule refs replaced.
        if (taskDyn == null) {
            // 生成创造新的任务
            ruleTaskEntity = createRuleTask(modelId,domainId,catalogDyn,ruleIds);
        } else {
            // 更新已有任务
            ruleTaskEntity = updateTaskRule(taskDyn.getLong("id"),ruleIds);
        }
        // Both branches persist through the same data service save, which handles insert and
        // update alike.
        saveTaskEntity(ruleTaskEntity);
    }
    /**
     * 创建规则任务实体
     */
    private static RuleTaskEntity createRuleTask(Long modelId,Long domainId,DynamicObject category,List<Long> ruleIds) {
        // Builds an unsaved entity whose header comes from the category and whose body is the
        // default three-node design.
        RuleTaskEntity ruleTaskEntity = new RuleTaskEntity();
        ruleTaskEntity.setModel(modelId);
        ruleTaskEntity.setDomain(domainId);
        // The category number is reused as the task number, with a counter suffix added when that
        // number is already taken in the domain.
        ruleTaskEntity.setNumber(getTaskNumber(domainId,category.getString("number")));
        ruleTaskEntity.setName(category.getString("name"));
        // The SYSTEM source value marks the task as generated from a category rather than designed
        // by hand.
        ruleTaskEntity.setSourceType(RuleTaskSourceEnum.SYSTEM.getValue());
        ruleTaskEntity.setRuleCatalog(category.getLong("id"));
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        // Parameters are the domain's dimensions minus those whose dimension type is in
        // DIM_TYPE_IGNORES; each one becomes a required task parameter, keeping the domain's
        // dimension order.
        List<Long> dimensions = emrModelCache.getBizModelDomainById(domainId).getDimensions()
                .stream().filter(d->!EmrRuleConstant.DIM_TYPE_IGNORES.contains(emrModelCache.getDimTypeByDimensionId(d).getDimTypeEnum())).collect(Collectors.toList());
        List<RuleTaskParam> ruleTaskParamList = dimensions.stream().map(dimId -> {
            RuleTaskParam ruleTaskParam = new RuleTaskParam();
            ruleTaskParam.setDimension(dimId);
            ruleTaskParam.setRequire(true);
            return ruleTaskParam;
        }).collect(Collectors.toList());
        ruleTaskEntity.setRuleTaskParamList(ruleTaskParamList);
        buildRuleTaskEntityDetailPart(ruleTaskEntity, ruleIds);
        return ruleTaskEntity;
    }

    /**
     * 构建规则任务实体节点部分，开始节点->规则任务节点->结束节点，只生成简单默认节点
     */
    private static void buildRuleTaskEntityDetailPart(RuleTaskEntity ruleTaskEntity, List<Long> ruleIds) {
        // 构建节点
        List<RuleTaskNode> ruleTaskNodeList = new ArrayList<>(3);
        // List order defines the flow, because the loop below links each node to the next one:
        // begin, then rule, then end.
        ruleTaskNodeList.add(RuleTaskExecuteNodeUtil.generateCommonRuleTaskNodeByType(RuleTaskNodeTypeEnum.BEGIN));
        ruleTaskNodeList.add(buildRuleTaskNode(ruleIds));
        ruleTaskNodeList.add(RuleTaskExecuteNodeUtil.generateCommonRuleTaskNodeByType(RuleTaskNodeTypeEnum.END));
        ruleTaskEntity.setRuleTaskNodeList(ruleTaskNodeList);

        // 构建节点关系，默认生成关系为：开始节点->规则任务节点->结束节点
        List<RuleTaskNodeRelation> ruleTaskNodeRelationList = new ArrayList<>(ruleTaskNodeList.size()-1);
        // For n nodes this creates n-1 relations; with three nodes they are 0→1 and 1→2. No
        // condition is set, so buildRuleTaskFlow stores them under the null default route.
        for (int i = 0; i < ruleTaskNodeList.size()-1; i++) {
            RuleTaskNodeRelation relation = new RuleTaskNodeRelation();
            relation.setSourceNode(ruleTaskNodeList.get(i).getId());
            relation.setTargetNode(ruleTaskNodeList.get(i+1).getId());
            ruleTaskNodeRelationList.add(relation);
        }
        ruleTaskEntity.setRuleTaskNodeRelationList(ruleTaskNodeRelationList);

        // 构建引用规则
        List<RuleTaskRef> ruleTaskRefList = ruleIds.stream().map(ruleId -> {
            RuleTaskRef ruleTaskRef = new RuleTaskRef();
            ruleTaskRef.setRefId(ruleId);
            ruleTaskRef.setRefType(RuleTaskNodeTypeEnum.RULE.getType());
            return ruleTaskRef;
        }).collect(Collectors.toList());
        ruleTaskEntity.setRuleTaskRefList(ruleTaskRefList);
    }

    /**
     * If the bare number is free in the domain it is returned unchanged. Otherwise a counter
     * starting at 1 is appended without a separator until a free number is found: with "C01" and
     * "C011" taken, it tries "C012" and returns it.
     */
    private static String getTaskNumber(Long domainId,String number) {
        if(!QueryServiceHelper.exists("emr_rule_task_entity",
                new QFilter[]{new QFilter("domain","=",domainId),new QFilter("number","=",number)})){
            return number;
        }
        int i=1;
        while(QueryServiceHelper.exists("emr_rule_task_entity",
                new QFilter[]{new QFilter("domain","=",domainId),new QFilter("number","=",number+i)})){
            i++;
        }
        return number+i;
    }

    /**
     * 更新任务对应的规则
     */
    private static RuleTaskEntity updateTaskRule(Long taskId, List<Long> ruleIds) {
        // Loads the full stored entity, then overwrites its node, relation and ref lists with
        // freshly generated defaults, so any hand-made node layout on that task is replaced.
        RuleTaskDataService ruleTaskService = RuleTaskDataServiceImpl.getInstance();
        // 查询任务
        RuleTaskEntity ruleTaskEntity = ruleTaskService.query(taskId);
        buildRuleTaskEntityDetailPart(ruleTaskEntity,ruleIds);
        return ruleTaskEntity;
    }

    private static RuleTaskNode buildRuleTaskNode(List<Long> ruleIds) {
        // The single rule node carries one detail whose property holds the rule ids;
        // createRuleExecuteRequestParam later reads them back under the key "ids".
        RuleTaskNode ruleTaskNode = RuleTaskExecuteNodeUtil.generateCommonRuleTaskNodeByType(RuleTaskNodeTypeEnum.RULE);
        RuleTaskConfigCommon ruleTaskConfigCommon = new RuleTaskConfigCommon();
        ruleTaskConfigCommon.setIds(ruleIds);
        RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
        ruleTaskNodeDetail.setProperty(ruleTaskConfigCommon);
        ruleTaskNodeDetail.setNodeMetaData(RuleTaskNodeTypeEnum.RULE.getMetaData());
        ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));
        return ruleTaskNode;
    }

    /**
     * 根据任务id获取规则ids
     * @param taskId 规则任务id
     */
    public static List<Long> getRuleIdByTaskId(Long domainId,Long taskId){
        // Walks the task's rule entries in seq order. Entries with rule id 0 are skipped. Category
        // entries expand to their enabled rules in tree order, and direct rule entries are kept
        // only when the rule is enabled, which costs one exists query each. A rule listed both
        // directly and through its category appears twice.
        List<Long> result=new ArrayList<>(16);
        DynamicObjectCollection rules = QueryServiceHelper.query(
            "emr_rule_task_entity",
            "ruleentry.rule,ruleentry.type",
            new QFilter[]{new QFilter("id","=",taskId)},
                "ruleentry.seq asc");
        for (DynamicObject rule : rules) {
            long ruleId = rule.getLong("ruleentry.rule");
            if(ruleId!=0){
                String ruleType=rule.getString("ruleentry.type");
                if("emr_rule_category".equals(ruleType)){
                    result.addAll(getRuleIdsByCateId(domainId, ruleId));
                } else if ("emr_rule_entity".equals(ruleType) &&
                        QueryServiceHelper.exists("emr_rule_entity",
                            new QFilter[]{new QFilter("id", "=", ruleId),new QFilter("status", "=",
                                RuleStatusEnum.ENABLE.getStatus())})){
                    result.add(ruleId);
                }
            }
        }
        return result;
    }

    /**
     * Returns one inner list per distinct entry seq, in ascending seq order. Categories stay
     * unexpanded and are flagged as categories, while direct rules are kept only when enabled.
     */
    public static List<List<RuleExecuteGroup>> getRuleIdByTaskIdWithOrderObject(Long taskId){
        List<List<RuleExecuteGroup>> result=new ArrayList<>(16);
        DynamicObjectCollection rules = QueryServiceHelper.query(
                "emr_rule_task_entity",
                "ruleentry.rule,ruleentry.type,ruleentry.seq",
                new QFilter[]{new QFilter("id","=",taskId)},
                "ruleentry.seq asc");
        //先把已启用的规则获取到，后续校验用
        Set<Long> enableRuleIds = rules.stream()
                .filter(rule -> "emr_rule_entity".equals(rule.getString("ruleentry.type")))
                .map(r -> r.getLong("ruleentry.rule"))
                .collect(Collectors.toSet());
        DynamicObjectCollection enableRule = QueryServiceHelper.query("emr_rule_entity", "id",
                new QFilter("id", "in", enableRuleIds).and("status", "=", RuleStatusEnum.ENABLE.getStatus()).toArray());
        enableRuleIds=enableRule.stream().map(r->r.getLong("id")).collect(Collectors.toSet());
        // TreeMap keeps seq keys sorted, so entries with seqs 3, 1, 3 become slices [seq 1] and
        // [seq 3, seq 3].
        Map<Integer, List<DynamicObject>> rulesBySeq = new TreeMap<>();
        // 根据seq进行分组
        for (DynamicObject rule : rules) {
            int seq = rule.getInt("ruleentry.seq");
            rulesBySeq.computeIfAbsent(seq, k -> new ArrayList<>()).add(rule);
        }
        // 按照seq逐渐取出并处理
        for (List<DynamicObject> sliceRules : rulesBySeq.values()) {
            List<RuleExecuteGroup> ruleExecuteGroupList = new ArrayList<>(sliceRules.size());
            for (DynamicObject rule : sliceRules) {
                long ruleId = rule.getLong("ruleentry.rule");
                if(ruleId!=0){
                    String ruleType=rule.getString("ruleentry.type");
                    // Entries that are filtered out still leave their slice in the result, so a
                    // slice can be an empty list.
                    if("emr_rule_category".equals(ruleType) || enableRuleIds.contains(ruleId)){
                        RuleExecuteGroup ruleExecuteGroup = new RuleExecuteGroup();
                        ruleExecuteGroup.setId(ruleId);
                        ruleExecuteGroup.setCategory("emr_rule_category".equals(ruleType));
                        ruleExecuteGroupList.add(ruleExecuteGroup);
                    }
                }
            }
            result.add(ruleExecuteGroupList);
        }
        return result;
    }

    /**
     * 根据分类获取规则
     * @param cateId 规则分类id
     */
    public static List<Long> getRuleIdsByCateId(Long domainId,Long cateId){
        // An unknown category id yields an empty list, which makes generateTask delete the
        // category's task.
        DynamicObject dyn=QueryServiceHelper.queryOne("emr_rule_category", "id,parent,longnumber,sequence",
                new QFilter[]{new QFilter("id","=",cateId)});
        if (dyn == null) {
            return Collections.emptyList();
        }
        // Descendants are matched by longnumber prefix followed by "!": for longnumber "A", it
        // matches "A!B" and "A!B!C" but not "AB". The category itself is not matched by the
        // pattern, so it is added on the next line.
        List<Tuple<Long,Long,Integer>> catalogs=QueryServiceHelper.query("emr_rule_category", "id,parent,sequence",
                        new QFilter[]{new QFilter("domain","=",domainId),
                                new QFilter("longnumber","like",dyn.getString("longnumber")+"!%")})
                .stream().map(e -> Tuple.create(e.getLong("id"), e.getLong("parent"),e.getInt("sequence")))
                .collect(Collectors.toList());
        catalogs.add(Tuple.create(dyn.getLong("id"), dyn.getLong("parent"),dyn.getInt("sequence")));
        // Sorting from the category's parent makes the category the only root, followed by its
        // descendants depth-first in sequence order.
        catalogs=sortNodes(dyn.getLong("parent"),catalogs);
        QFBuilder qb=new QFBuilder();
        qb.add("domain","=",domainId);
        qb.add("rulecategory","in",catalogs.stream().map(e -> e.p1).collect(Collectors.toList()));
        qb.add("status","=",RuleStatusEnum.ENABLE.getStatus());
        // Enabled rules of all collected categories are fetched in one query ordered by sequence
        // and grouped by category id; each group keeps that sequence order.
        Map<Long, List<Long>> catalogRuleIds = QueryServiceHelper.query("emr_rule_entity", "id,rulecategory.id", qb.toArray(),
                        "sequence")
                .stream().collect(Collectors.groupingBy(k -> k.getLong("rulecategory.id"), Collectors.mapping(e -> e.getLong("id"), Collectors.toList())));
        List<Long> ruleIds = new ArrayList<>(16);
        // Groups are concatenated in category tree order, and categories without enabled rules add
        // nothing.
        for (Tuple<Long, Long, Integer> catalog : catalogs) {
            if(CollectionUtils.isNotEmpty(catalogRuleIds.get(catalog.p1))){
                ruleIds.addAll(catalogRuleIds.get(catalog.p1));
            }
        }
        return ruleIds;
    }
    /**
     * @param rootId 根节点的父id
     */
    public static List<Tuple<Long,Long,Integer>> sortNodes(Long rootId,List<Tuple<Long,Long,Integer>> nodes) {
        // Groups nodes by parent id (p2), starts from the nodes whose parent is rootId, and walks
        // pre-order, sorting siblings by sequence (p3). Nodes that cannot be reached from rootId
        // are dropped. Example: R (parent 0) with children X (seq 2) and Y (seq 1), called with
        // rootId 0, gives [R, Y, X].
        Map<Long, List<Tuple<Long,Long,Integer>>> tree = new HashMap<>(16);
        for (Tuple<Long,Long,Integer> node : nodes) {
            tree.computeIfAbsent(node.p2,k->new ArrayList<>()).add(node);
        }
        List<Tuple<Long,Long,Integer>> rootNodes = tree.getOrDefault(rootId, new ArrayList<>(16));
        rootNodes.sort(Comparator.comparingInt(e -> e.p3));
        List<Tuple<Long,Long,Integer>> result = new ArrayList<>(16);
        for (Tuple<Long,Long,Integer> rootNode : rootNodes) {
            dfs(rootNode, tree,result);
        }
        return result;
    }
    /**
     * Adds the node before visiting its children, which gives pre-order; recursion depth equals
     * the tree depth.
     */
    private static void dfs(Tuple<Long,Long,Integer> currentNode, Map<Long, List<Tuple<Long,Long,Integer>>> tree, List<Tuple<Long,Long,Integer>> result) {
        result.add(currentNode);
        List<Tuple<Long,Long,Integer>> children = tree.getOrDefault(currentNode.p1, new ArrayList<>(16));
        children.sort(Comparator.comparingInt(e -> e.p3));
        for (Tuple<Long,Long,Integer> child : children) {
            dfs(child, tree,result);
        }
    }

    // 笛卡尔积计算
    public static List<Map<String, Pair<Long, String>>> cartesianProduct(Map<String, List<Pair<Long, String>>> input) {
        // Returns one map per combination, holding one pair per key: {a:[1,2], b:[x]} gives
        // [{a:1,b:x}, {a:2,b:x}]. The result size is the product of the list sizes, so any empty
        // list gives an empty result.
        List<String> keys = new ArrayList<>(input.keySet());
        List<List<Pair<Long, String>>> values = new ArrayList<>(16);
        for (String key : keys) {
            values.add(input.get(key));
        }
        List<Map<String, Pair<Long, String>>> result = new ArrayList<>(16);
        // An empty input has no combinations and returns an empty list rather than a list holding
        // one empty map.
        if (keys.isEmpty()) {
            return result;
        }
        // 初始化结果列表，以第一个字母的所有可能组合作为起始
        for (Pair<Long, String> value : values.get(0)) {
            Map<String, Pair<Long, String>> map = new HashMap<>(16);
            map.put(keys.get(0), value);
            result.add(map);
        }
        // 从第二个字母开始，逐步计算笛卡尔积
        for (int i = 1; i < keys.size(); i++) {
            String currentKey = keys.get(i);
            List<Pair<Long, String>> currentValueList = values.get(i);
            List<Map<String, Pair<Long, String>>> tempResult = new ArrayList<>(16);
            for (Map<String, Pair<Long, String>> existingMap : result) {
                for (Pair<Long, String> value : currentValueList) {
                    // Each combination copies the map it extends, so partial maps shared by
                    // several combinations are never changed.
                    Map<String, Pair<Long, String>> newMap = new HashMap<>(existingMap);
                    newMap.put(currentKey, value);
                    tempResult.add(newMap);
                }
            }
            result = tempResult;
        }
        return result;
    }

    /**
     * 获取规则
     */
    public static List<Rules> getRules(RuleExecuteRequestParam param) {
        // A category request expands to one Rules per enabled rule in the category tree. A script
        // request builds one Rules from the passed content, using the domain id. Any other type
        // builds one Rules for the single rule id.
        RuleExecuteRequestParam.RuleType ruleType = param.getRuleType();
        Long domainId = param.getDomainId();
        Long ruleId = param.getRuleId();
        Long modelId = param.getModelId();
        if (ruleType == RuleExecuteRequestParam.RuleType.CATEGORY_RULE) {
            return getRuleIdsByCateId(domainId, ruleId)
                    .stream().map(id -> RuleHelper.createRules(modelId,id, false)).collect(Collectors.toList());
        } else if (ruleType == RuleExecuteRequestParam.RuleType.SCRIPT_CONTENT_RULE) { // 直接传脚本内容
            return Collections.singletonList(RuleHelper.createRules(modelId, domainId, param.getContent()));
        } else {
            return Collections.singletonList(RuleHelper.createRules(modelId, ruleId, false));
        }
    }

    // endregion

    // region 任务执行

    /**
     * 构建任务流程
     */
    public static RuleTaskFlow buildRuleTaskFlow(long ruleTaskId, RuleTaskExecuteContext ruleTaskExecuteContext) {
        // Copies the exec task id from the context's BizRuleExecParam and records the total node
        // count as parameter slices times task nodes; for example, 4 slices and 3 nodes give 12.
        // The context must already hold a BizRuleExecParam.
        RuleTaskEntity ruleTaskEntity = RuleTaskDataServiceImpl.getInstance().query(ruleTaskId);
        ruleTaskExecuteContext.setExecTaskId(ruleTaskExecuteContext.getBizRuleExecParam().getExecTaskId());
        // 所有分片的节点总数
        ruleTaskExecuteContext.setAllNodeSize(ruleTaskExecuteContext.getBizRuleExecParam().getParamSize() * ruleTaskEntity.getRuleTaskNodeList().size());
        return buildRuleTaskFlow(ruleTaskEntity);
    }

    public static RuleTaskFlow buildRuleTaskFlow(RuleTaskEntity ruleTaskEntity) {
        // 找到起始节点
        RuleTaskNode startNode = ruleTaskEntity.getRuleTaskNodeList().stream()
                .filter(node -> RuleTaskNodeTypeEnum.BEGIN.getType().equals(node.getNodeType()))
                .findFirst()
                .orElseGet(() -> null);
        Objects.requireNonNull(startNode, ResManager.loadKDString("开始节点为空，请检查任务配置。", "RuleTaskHelper_2",
                "epm-emr-business"));

        // 构建节点映射
        Map<Long, RuleTaskNode> ruleTaskNodeMap = ruleTaskEntity.getRuleTaskNodeList().stream()
                .collect(Collectors.toMap(RuleTaskNode::getId, node -> node));

        List<RuleTaskNodeRelation> ruleTaskNodeRelationList = ruleTaskEntity.getRuleTaskNodeRelationList();
        // 构建路由关系
        Map<Long, Map<String, Long>> routeMap = new HashMap<>();
        // The route table maps source node to condition to target. An empty condition is stored
        // under the null key as the default route. A second relation with the same source and
        // condition replaces the first.
        ruleTaskNodeRelationList.forEach(ruleTaskNodeRelation -> {
            // 路由条件没有配置时默认不启用分支
            String conditionKey = StringUtils.isEmpty(ruleTaskNodeRelation.getCondition()) ? null : ruleTaskNodeRelation.getCondition();
            routeMap.computeIfAbsent(ruleTaskNodeRelation.getSourceNode(), k -> new HashMap<>())
                    .put(conditionKey, ruleTaskNodeRelation.getTargetNode());
        });

        // Both maps are wrapped read-only because every lazily created step shares them.
        return createRuleTaskFlow(ruleTaskEntity, startNode.getId(), Collections.unmodifiableMap(routeMap), Collections.unmodifiableMap(ruleTaskNodeMap));
    }

    /**
     * Wraps one node as a flow step. Its route function creates the next step only when called,
     * using the step's result as the route key. Example: begin has an unconditional relation, its
     * result is null, containsKey(null) is true, so the rule node's step is built. The end node
     * has no outgoing relation, so it returns null and the flow ends.
     */
    private static RuleTaskFlow createRuleTaskFlow(RuleTaskEntity ruleTaskEntity, Long nodeId, Map<Long, Map<String, Long>> routeMap, Map<Long, RuleTaskNode> ruleTaskNodeMap) {
        RuleTaskFlow ruleTaskFlow = new RuleTaskFlow();
        ruleTaskFlow.setTaskId(ruleTaskEntity.getId());
        ruleTaskFlow.setTaskNumber(ruleTaskEntity.getNumber());

        RuleTaskFlowNode ruleTaskFlowNode = RuleTaskFlowNode.of(ruleTaskNodeMap.get(nodeId), ruleTaskEntity);
        ruleTaskFlow.setRuleTaskFlowNode(ruleTaskFlowNode);
        ruleTaskFlow.setCurrent(ruleTaskFlow);

        Map<String, Long> nextNodeMap = routeMap.get(nodeId);

        // 按当前节点的执行结果路由到下一节点，没有匹配的路由时结束
        Function<RuleTaskFlow, RuleTaskFlow> nextFlowFunction = cur -> {
            if(nextNodeMap == null){
                return null;
            } else if(nextNodeMap.containsKey(cur.getResult())){
                return createRuleTaskFlow(ruleTaskEntity, nextNodeMap.get(cur.getResult()), routeMap, ruleTaskNodeMap);
            } else{
                return null;
            }
        };
        ruleTaskFlow.setRouteFunction(nextFlowFunction);

        return ruleTaskFlow;
    }



    /**
     * Creates one request per rule id across all the node's details, in detail order, each
     * carrying the node's model and domain and the given rule type. The "ids" property must be a
     * List of Long ids.
     */
    public static List<RuleExecuteRequestParam> createRuleExecuteRequestParam(RuleTaskFlowNode ruleTaskFlowNode, RuleExecuteRequestParam.RuleType ruleType) {
        List<RuleExecuteRequestParam> ruleExecuteRequestParamList = new ArrayList<>();

        ruleTaskFlowNode.getRuleTaskNode().getDetail().forEach(ruleTaskNodeDetail -> {
            List<Long> ids = (List<Long>)ruleTaskNodeDetail.getProperty().getProperty("ids");
            List<RuleExecuteRequestParam> ruleExecuteRequestParams = ids.stream().map(id -> {
                return new RuleExecuteRequestParam(ruleTaskFlowNode.getModel(), ruleTaskFlowNode.getDomain(), id, ruleType);
            }).collect(Collectors.toList());
            ruleExecuteRequestParamList.addAll(ruleExecuteRequestParams);
        });
        return ruleExecuteRequestParamList;
    }

    /**
     * Building the flow first fills the context's exec task id and node count before the execute
     * service is created with that same context.
     */
    public static EpbsOperationResult<String> executeRuleTask(long ruleTaskId, RuleTaskExecuteContext ruleTaskExecuteContext) {
        RuleTaskFlow ruleTaskFlow = buildRuleTaskFlow(ruleTaskId, ruleTaskExecuteContext);

        TaskFlowExecuteServiceImpl ruleTaskExecuteService = new TaskFlowExecuteServiceImpl(ruleTaskExecuteContext);
        return ruleTaskExecuteService.execute(ruleTaskFlow);
    }


    /**
     * Returns the value given back by the data service save.
     */
    public static long saveTaskEntity(RuleTaskEntity ruleTaskEntity) {
        RuleTaskDataService ruleTaskService = RuleTaskDataServiceImpl.getInstance();
        return ruleTaskService.save(ruleTaskEntity);
    }

    /**
     * Loads the task whose base data refs include refId, with only header fields and ref entries.
     */
    public static DynamicObject getRefTaskDyn(Long refId){
        return BusinessDataServiceHelper.loadSingle("emr_rule_task_entity",
                "id,domain,number,name,basedataref.id,basedataref.refid",
            new QFilter[]{new QFilter("basedataref.refid","=",refId)});
    }
    /**
     * Loads every task that references any of the given ids, with header, rule entry and ref
     * fields.
     */
    public static DynamicObject[] getRefTaskDyns(Collection<Long> refIds){
        return BusinessDataServiceHelper.load("emr_rule_task_entity",
                "id,ruleentry.rule_id,number,name,basedataref.id,basedataref.refid",
                new QFilter[]{new QFilter("basedataref.refid", "in", refIds)});
    }

    /**
     * Inverts task refs: each requested ref id maps to the tasks that reference it. A task that
     * references several requested ids appears under each one, and ids with no task are missing
     * from the map.
     */
    public static Map<Long,List<DynamicObject>> getRefTaskDynsMap(Set<Long> refIds){
        Map<Long, List<DynamicObject>> taskRefTaskMap =new HashMap<>(16);
        Arrays.stream(getRefTaskDyns(refIds)).forEach(task->{
            DynamicObjectCollection basedataref = task.getDynamicObjectCollection("basedataref");
            if(CollectionUtils.isNotEmpty(basedataref)){
                basedataref.stream()
                        .filter(b->refIds.contains(b.getLong("refid")))
                        .map(b->b.getLong("refid")).forEach(refId->taskRefTaskMap.computeIfAbsent(
                                refId,f->new ArrayList<>(16)).add(task));
            }
        });
        return taskRefTaskMap;
    }

    /**
     * 生成本次规则任务执行的参数
     */
    public static BizRuleExecParam getBizRuleExecParam(RuleTaskFlowNode ruleTaskFlowNode, RuleTaskExecuteContext ruleTaskExecuteContext) {
        // When the context already holds a parameter object, that same object is changed here, so
        // the task log type, event, trigger id and no-sort flag also apply wherever the context's
        // object is used.
        BizRuleExecParam commonParam = Optional.ofNullable(ruleTaskExecuteContext.getBizRuleExecParam()).orElseGet(BizRuleExecParam::new);
        commonParam.setRuleLogType(RuleLogTypeEnum.TASK);
        commonParam.setEventType(EventTypeEnum.C1);
        commonParam.setTriggerId(ruleTaskFlowNode.getTaskId());
        commonParam.setNotSort(true);
        return commonParam;
    }

    /**
     * 设置停止执行
     */
    public static void setStop(Long ruleTaskLogId) {
        // The flag is stored under an account-scoped key, so isStop(Long) for the same log id and
        // account sees it.
        AppCacheServiceHelper.put(ruleTaskLogStatusKey(ruleTaskLogId), true);
    }

    /**
     * Stop flag and running status use different key prefixes, so the two values for one log id do
     * not overwrite each other.
     */
    private static String ruleTaskLogStatusKey(Long ruleTaskLogId) {
        return RequestContext.get().getAccountId() + "_" + "emr_task_" + "_" + ruleTaskLogId;
    }

    private static String ruleTaskLogCompleteStatusKey(Long ruleTaskLogId) {
        return RequestContext.get().getAccountId() + "_" + "emr_task_execute_" + "_" + ruleTaskLogId;
    }

    /**
     * 移除停止状态
     */
    public static void removeStop(Long ruleTaskLogId) {
        AppCacheServiceHelper.remove(ruleTaskLogStatusKey(ruleTaskLogId));
    }

    /**
     * A missing key gives String.valueOf(null), which is "null" and parses as false; only a stored
     * true or "true" in any letter case counts as stopped.
     */
    public static boolean isStop(Long ruleTaskLogId) {

        Object isStop = AppCacheServiceHelper.get(ruleTaskLogStatusKey(ruleTaskLogId));
        return Boolean.parseBoolean(String.valueOf(isStop));
    }

    /**
     * This overload checks the scheduler's stop state for an exec task id and ignores the cache
     * flag set by setStop.
     */
    public static boolean isStop(String ruleExecTaskId){
        return TaskHelper.isStop(ruleExecTaskId);
    }
    /**
     * When no status has been stored, this returns the text "null", not a null reference.
     */
    public static String getRuleTaskLogStatus(Long ruleTaskLogId) {
        Object ruleTaskLogStatus = AppCacheServiceHelper.get(ruleTaskLogCompleteStatusKey(ruleTaskLogId));
        return String.valueOf(ruleTaskLogStatus);
    }

    public static void setRuleTaskLogStatus(Long ruleTaskLogId, String ruleTaskRunningStatus) {
        AppCacheServiceHelper.put(ruleTaskLogCompleteStatusKey(ruleTaskLogId), ruleTaskRunningStatus);
    }

    /**
     * 判断任务是否在执行中
     */
    public static boolean isTaskRunning(Long taskId) {
        // A task counts as running when any of its log records has RUNNING status.
        return QueryServiceHelper.exists("emr_rule_task_log", new QFilter[] {
                new QFilter("ruletask", "=", taskId).and("status", "=", RuleTaskRunningStatusEnum.RUNNING.getStatus())});
    }

    /**
     * 获取执行中的任务ID
     * @return 在执行中的任务ID
     */
    public static Set<Long> getRunningTaskIds(Set<Long> taskIds) {
        // An input that isEmpty reports empty is returned as it is, without querying.
        if (CollectionUtils.isEmpty(taskIds)) {
            return taskIds;
        }
        DynamicObjectCollection dynamicObjectCollection =
            QueryServiceHelper.query("emr_rule_task_log", "ruletask", new QFilter[] {
                new QFilter("ruletask", "in", taskIds).and("status", "=", RuleTaskRunningStatusEnum.RUNNING.getStatus())});

        // Collecting into a set merges several running logs of the same task into one id.
        return dynamicObjectCollection.stream().map(d -> d.getLong("ruletask")).collect(Collectors.toSet());
    }

    /**
     * 执行业务规则
     * @param params 执行参数
     * @param executeParams 执行参数
     */
    public static EpbsOperationResult<String> executeBizRules(List<RuleExecuteRequestParam> params,
        List<BizRuleExecParam> executeParams) {
        // Results map rule id to detail text. An empty result list gives a default result;
        // otherwise every returned entry is written as a block of number, name and detail, each
        // starting on a new line, and the result is marked unsuccessful.
        List<Map<Long, String>> results = RuleExecuteServiceHelper.executeBizRules(params, executeParams);
        if (CollectionUtils.isEmpty(results)) {
            return new EpbsOperationResult<>();
        }

        List<Long> ruleIds = results.stream().flatMap(m -> m.keySet().stream()).collect(Collectors.toList());
        Map<Long, Pair<String/* 规则编码 */, String/* 规则名称 */>> ruleNumberAndName = RuleHelper.queryRuleNumberAndName(ruleIds);
        StringBuilder sb = new StringBuilder();
        results.forEach(oneRuleResult -> {
            oneRuleResult.forEach((ruleId, result) -> {
                // A rule id missing from the lookup still gets a block, with an empty number and
                // name.
                Pair<String, String> pair = ruleNumberAndName.getOrDefault(ruleId, Pair.onePair("",""));
                sb
                    .append(System.lineSeparator())
                    .append(ResManager.loadKDString("规则编码：","RuleTaskHelper_4", "epm-emr-business"))
                    .append(pair.p1)
                    .append(System.lineSeparator())
                    .append(ResManager.loadKDString("规则名称：","RuleTaskHelper_5", "epm-emr-business"))
                    .append(pair.p2)
                    .append(System.lineSeparator())
                    .append(ResManager.loadKDString("失败详情：","RuleTaskHelper_6", "epm-emr-business"))
                    .append(result);
            });
        });
        return new EpbsOperationResult<>(false, sb.toString());
    }

    /**
     * Keys of mutexDataInfoMap are task ids as text. All locking users' names are loaded in one
     * cached query, then one localized line per locked task found in taskMap is appended. Tasks
     * missing from taskMap are skipped, and an unknown user shows an empty name.
     */
    public static void buildMutexMessage(Map<String, MutexLockDataInfo> mutexDataInfoMap,
                                         Map<Long, DynamicObject> taskMap, StringBuilder sb, String description) {
        if (!mutexDataInfoMap.isEmpty()) {
            Set<Long> userIdSet = mutexDataInfoMap.values().stream()
                    .map(dataInfo -> LongUtil.toLong(dataInfo.getUserId())).collect(Collectors.toSet());
            QFilter filter = new QFilter("id", "in", userIdSet);
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                    "name", new QFilter[] { filter });
            mutexDataInfoMap.forEach((taskId, dataInfo) -> {
                DynamicObject user = userMap.get(LongUtil.toLong(dataInfo.getUserId()));
                Optional.ofNullable(taskMap.get(LongUtil.toLong(taskId))).ifPresent(task -> {
                    sb.append(ResManager.loadKDString("%1$s_%2$s：规则任务被%3$s锁定，%4$s。",
                            "EmrRuleTaskListPlugin_45", "epm-emr-formplugin",
                            new Object[]{task.getString("number"), task.getString("name"), user == null ? "" : user.getString("name"), description}));
                    sb.append("\n");
                });
            });
        }
    }
    // endregion
}
