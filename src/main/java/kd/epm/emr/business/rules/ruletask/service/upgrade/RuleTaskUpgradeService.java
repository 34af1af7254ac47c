/*
 * Migrates rule tasks whose flowstyle is empty or null into the flow layout. excute loads each
 * such task, runs upgrade on it, drops the null results and saves the rest in one call. upgrade
 * groups the existing ruleentry rows by seq in ascending order and appends generated begin,
 * container and end rows to that same collection. It then chains them with flownoderelation rows,
 * so that each relation's target is the next stage. fillNodeProperty writes the nodedetail and
 * basedataref rows for each legacy row, and genRuleNode/genRuleNodeDy create generated rows with
 * fresh global ids.
 */
package kd.epm.emr.business.rules.ruletask.service.upgrade;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigCommon;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

@SDKMsService
public class RuleTaskUpgradeService implements IUpgrade {

    /**
     * 升级数据
     *  把旧版规则节点 ruleentry 按序号排版为： 开始-》 n个规则节点（同序号多个节点时生成容器）-》结束
     *  同时生成流程节点关系 flownoderelation 和被引用数据 basedataref
     *
     * @param ruleTaskDys 规则任务实体
     * @return 升级后的规则任务，已排版时返回 null
     */

    @Override
    public DynamicObject upgrade(DynamicObject ruleTaskDys) {

        DynamicObjectCollection ruleNodes = ruleTaskDys.getDynamicObjectCollection("ruleentry");
        // The flag is true when a begin row already exists. Such a task counts as laid out and is
        // skipped, so running the migration again does not add a second chain.
        final boolean none = ruleNodes.stream().anyMatch(node -> RuleTaskNodeTypeEnum.BEGIN.getType().equals(node.getString("nodetype")));
        if (none) {
            // 若存在开始结点，说明已排版。
            return null;
        }

        DynamicObjectCollection ruleTaskNodeRelationDys = ruleTaskDys.getDynamicObjectCollection("flownoderelation");
        DynamicObjectCollection baseDataRefs = ruleTaskDys.getDynamicObjectCollection("basedataref");

        //生成开始节点
        long beginId = genRuleNode(ruleNodes, RuleTaskNodeTypeEnum.BEGIN);
        // One relation is always left open: its source is set now, and its target is filled by the
        // next stage, which is a rule, a container or finally the end node.
        DynamicObject ruleTaskNodeRelationDy = ruleTaskNodeRelationDys.addNew();
        ruleTaskNodeRelationDy.set("sourcenode", beginId);
        //序号分拣出各个节点
        TreeMap<Integer, List<DynamicObject>> ruleNodesMap = ruleNodes.stream()
                .collect(Collectors.groupingBy(node -> node.getInt("seq"), TreeMap::new, Collectors.toList()));
        //生成规则节点和容器节点
        for (Map.Entry<Integer, List<DynamicObject>> entry : ruleNodesMap.entrySet()) {
            // The TreeMap keeps groups in ascending seq order, which becomes the order of the
            // chain. The begin row generated above is already in ruleNodes here, so it falls into
            // a group as well.
            List<DynamicObject> nodes = entry.getValue();
            if (nodes.size() == 1) {
                //普通规则节点
                DynamicObject node = nodes.get(0);
                String nodeType = node.getString("nodetype");
                // Skips the generated begin row and any row whose nodetype is already set to
                // something other than "0". No relation is made for such a row, and the open
                // relation carries on to the next group.
                if (isBeginNode(node, beginId) || existNodeType(nodeType)) {
                    //开始节点和已有类型的节点跳过
                    continue;
                }
                //普通节点，不是开始节点和容器就是普通节点了。
                fillNodeProperty(node, node, baseDataRefs);
                // Closes the open relation on this row and opens the next one from it. For
                // example, seqs 1, 2, 2, 3 give begin→rule1, rule1→container, container→rule3 and
                // rule3→end.
                ruleTaskNodeRelationDy.set("targetnode", node.getLong("id"));
                ruleTaskNodeRelationDy = ruleTaskNodeRelationDys.addNew();
                ruleTaskNodeRelationDy.set("sourcenode", node.getLong("id"));
            } else if (nodes.size() > 1) {
                //容器节点
                DynamicObject containerDy = genRuleNodeDy(ruleNodes, RuleTaskNodeTypeEnum.CONTAINER);
                for (DynamicObject node : nodes) {
                    String nodeType = node.getString("nodetype");
                    if (existNodeType(nodeType)) {
                        continue;
                    }
                    //容器的属性设置: the member keeps its own detail, which it runs by (as the designer lays it out)
                    fillNodeProperty(node, node, baseDataRefs);
                    // With the container as target, this call adds a container detail whose
                    // nodedata is the member id and copies the member's seq onto the container. It
                    // adds no basedataref.
                    fillNodeProperty(containerDy, node, baseDataRefs);
                }
                ruleTaskNodeRelationDy.set("targetnode", containerDy.getLong("id"));
                ruleTaskNodeRelationDy = ruleTaskNodeRelationDys.addNew();
                ruleTaskNodeRelationDy.set("sourcenode", containerDy.getLong("id"));
            }
        }
        //生成结束节点
        long endId = genRuleNode(ruleNodes, RuleTaskNodeTypeEnum.END);
        // Whatever relation is still open ends at the end node; if no group was laid out, that is
        // the relation from begin.
        ruleTaskNodeRelationDy.set("targetnode", endId);
        return ruleTaskDys;
    }

    /**
     * Matches by id, because the generated begin row sits in ruleNodes and would otherwise look
     * like an untyped legacy row.
     */
    private boolean isBeginNode(DynamicObject node, long beginId) {
        return node.getLong("id") == beginId;
    }

    /**
     * True for any non-empty nodetype other than "0". A null, empty or "0" nodetype marks a legacy
     * row that still needs upgrading.
     */
    private boolean existNodeType(String nodetype) {
        return StringUtils.isNotEmpty(nodetype) && !"0".equals(nodetype);
    }

    /**
     * 填充节点属性
     * @param toNode
     * @param fromNode
     */
    private void fillNodeProperty(DynamicObject toNode, DynamicObject fromNode, DynamicObjectCollection baseDataRefs) {
        String type = fromNode.getString("type");
        DynamicObjectCollection nodeDetails = toNode.getDynamicObjectCollection("nodedetail");
        // Copying seq is what gives a container the seq of its members.
        toNode.set("seq", fromNode.getInt("seq"));
        DynamicObject dynamicObject = nodeDetails.addNew();
        // Each detail row gets its own global id. Its property JSON holds a one-element id list
        // containing the source row's rule_id.
        long nodeDetailId = DB.genGlobalLongId();
        dynamicObject.set("id", nodeDetailId);
        dynamicObject.set("nodemetadata", type);
        RuleTaskConfigCommon ruleTaskConfigCommon = new RuleTaskConfigCommon();
        ruleTaskConfigCommon.setIds(Collections.singletonList(fromNode.getLong("rule_id")));
        dynamicObject.set("property", JSONUtils.toString(ruleTaskConfigCommon));

        //节点类型 规则集 规则
        if (RuleTaskNodeTypeEnum.RULE_CATEGORY.getMetaData().equals(type)) {
            // Sets the legacy row's nodetype from its type metadata. Afterwards existNodeType is
            // true for it, and the basedataref below uses this nodetype as its reftype.
            fromNode.set("nodetype", RuleTaskNodeTypeEnum.RULE_CATEGORY.getType());
            dynamicObject.set("nodedetailtype", RuleTaskNodeTypeEnum.RULE_CATEGORY.getType());
        }
        if (RuleTaskNodeTypeEnum.RULE.getMetaData().equals(type)) {
            fromNode.set("nodetype", RuleTaskNodeTypeEnum.RULE.getType());
            dynamicObject.set("nodedetailtype", RuleTaskNodeTypeEnum.RULE.getType());
        }
        //只有容器会关联节点，其它都是关联规则。
        if (RuleTaskNodeTypeEnum.CONTAINER.getType().equals(toNode.getString("nodetype"))) {
            dynamicObject.set("nodedata", fromNode.getLong("id"));
            // the member's own detail has recorded the reference
            return;
        }

        //被引用数据
        DynamicObject baseDataRef = baseDataRefs.addNew();
        baseDataRef.set("reftype", fromNode.getString("nodetype"));
        baseDataRef.set("refid", fromNode.getLong("rule_id"));

    }


    /**
     * 生成规则节点
     *
     * @param ruleNode            规则节点
     * @param ruleTaskNodeTypeEnum 规则节点类型
     */
    private long genRuleNode(DynamicObjectCollection ruleNode, RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum) {
        return genRuleNodeDy(ruleNode, ruleTaskNodeTypeEnum).getLong("id");
    }

    /**
     * 生成规则节点
     *
     * @param ruleNode            规则节点
     * @param ruleTaskNodeTypeEnum 规则节点类型
     */
    private DynamicObject genRuleNodeDy(DynamicObjectCollection ruleNode, RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum) {
        // Appends to the ruleentry collection it is given, so generated rows are saved with the
        // task; seq is not set here.
        DynamicObject node = ruleNode.addNew();
        long id = DB.genGlobalLongId();
        node.set("id", id);
        node.set("nodenumber", ruleTaskNodeTypeEnum.getDefNumber());
        node.set("nodename", ruleTaskNodeTypeEnum.getDesc());
        node.set("nodetype", ruleTaskNodeTypeEnum.getType());
        return node;
    }

    /**
     * 升级执行业务代码
     */
    @Override
    public EpbsOperationResult excute() {
        //1.查询数据 未排版
        List<Object> ruleTaskIds = QueryServiceHelper.queryPrimaryKeys("emr_rule_task_entity", new QFilter("flowstyle", "=", "")
                        .or("flowstyle", "is null", "").toArray(),
                null, -1);
        // Only tasks with an empty or null flowstyle are loaded; when none match, nothing is
        // loaded or saved.
        if (CollectionUtils.isNotEmpty(ruleTaskIds)) {
            //2.upgrade
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("emr_rule_task_entity");
            DynamicObject[] ruleTasks = BusinessDataServiceHelper.load(ruleTaskIds.toArray(new Object[0]), dataEntityType);
            // upgrade returns null for tasks that already have a begin row, so only changed tasks
            // reach the save.
            DynamicObject[] upgradeRuleTasks = Arrays.stream(ruleTasks)
                    .map(this::upgrade)
                    .filter(Objects::nonNull)
                    .toArray(DynamicObject[]::new);
            //3.save
            SaveServiceHelper.save(upgradeRuleTasks);
        }
        // The result is built fresh and carries no count of the tasks changed.
        return new EpbsOperationResult();
    }

}
