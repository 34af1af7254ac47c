/*
 * Handler for container nodes, which hold other nodes. When built from the front-end map, each id
 * in data.children becomes one detail; the child's type, metadata and first content property are
 * filled in from allNodeMap. Validation needs at least two such details. buildTaskRef passes each
 * child's property to the handler for the child's type, which it gets from the factory, so
 * references are gathered through the child handlers. Loading content into the page clears
 * "containerentry" and refills it from a JSON array.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteNodeUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.common.util.LongUtil;

class RuleTaskContainerNodeHandler extends AbstractRuleTaskNodeHandler {

    @Override
    public RuleTaskNode buildNodeByNodeMap(Map<String, Object> nodeMap, Map<Long, Map<String, Object>> allNodeMap) {
        // super fills the common fields and a single detail; a children list below replaces that
        // detail, while a missing or non-list "children" keeps the inherited one.
        RuleTaskNode ruleTaskNode = super.buildNodeByNodeMap(nodeMap, allNodeMap);
        Optional.ofNullable((Map<String, Object>) nodeMap.get("data")).ifPresent(data -> {
            Object childrens = data.get("children");
            if (childrens instanceof List<?>) {
                // A detail is created for every child id, even one not found in allNodeMap; such a
                // detail carries only nodeData. Example: children ["11","12"] with only 11 in the
                // map gives two details, and the second has no type, metadata or property.
                List<RuleTaskNodeDetail> ruleTaskNodeDetailList = ((List<String>) childrens).stream().map(children -> {
                    long nodeId = LongUtil.toLong(children);
                    RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
                    ruleTaskNodeDetail.setNodeData(nodeId);
                    Optional.ofNullable(allNodeMap.get(nodeId))
                        .flatMap(childNodeMap -> Optional.ofNullable((Map<String, String>) childNodeMap.get("data")))
                        .ifPresent(childNodeData -> {
                            String childNodeType = childNodeData.get("type");
                            RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType(childNodeType);
                            ruleTaskNodeDetail.setNodeDetailType(childNodeType);
                            ruleTaskNodeDetail.setNodeMetaData(ruleTaskNodeTypeEnum.getMetaData());
                            // The child's content is parsed as a detail array and only the first
                            // element's property is kept; an empty array leaves the property
                            // unset.
                            List<RuleTaskNodeDetail> childDetils = JSONUtils.parseArray(childNodeData.get("content"), RuleTaskNodeDetail.class);
                            if (CollectionUtils.isNotEmpty(childDetils)) {
                                ruleTaskNodeDetail.setProperty(childDetils.get(0).getProperty());
                            }
                        });
                    return ruleTaskNodeDetail;
                }).collect(Collectors.toList());
                ruleTaskNode.setDetail(ruleTaskNodeDetailList);
            }
        });
        return ruleTaskNode;
    }

    @Override
    public void nodeContentJson2Page(IDataModel dataModel, Object content) {
        super.nodeContentJson2Page(dataModel, content);
        // Rows are deleted before any refill, so content that is not a JSONArray leaves the entry
        // empty instead of showing the previous node's rows.
        dataModel.deleteEntryData("containerentry");
        if (content instanceof JSONArray) {
            RuleTaskExecuteNodeUtil.containerJsonArray2PageEntry(dataModel, (JSONArray) content);
        }
    }

    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.CONTAINER;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("容器设置", "RuleExecuteContainerNodeHandler_1", "epm-emr-business");
    }

    @Override
    public String validNode(RuleTaskNode node) {
        String msg = super.validNode(node);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }
        List<RuleTaskNodeDetail> details = node.getDetail();
        // One child, no children or a null list all return the message naming the node; for
        // example, a container left with its single inherited detail fails here.
        if (details != null && details.size() >= 2) {
            return "";
        }
        return ResManager.loadKDString("%s节点中至少需要包含两个节点。", "RuleExecuteContainerNodeHandler_2", "epm-emr-business", node.getName());
    }

    @Override
    public void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet) {
        List<RuleTaskNodeDetail> details = node.getDetail();
        Optional.ofNullable(details).ifPresent(ruleTaskNodeDetails -> {
            for (RuleTaskNodeDetail detail : ruleTaskNodeDetails) {
                // A temporary node whose only detail holds the child's property is built for each
                // child. This gives it the shape the child handlers read through
                // details.get(0).getProperty(). A type with no registered handler makes the
                // factory throw IllegalArgumentException.
                RuleTaskNode childNode = new RuleTaskNode();
                RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
                ruleTaskNodeDetail.setProperty(detail.getProperty());
                childNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));
                String nodeDetailType = detail.getNodeDetailType();
                RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeDetailType);
                RuleTaskNodeHandler handler = RuleTaskNodeHandlerFactory.getHandler(nodeTypeEnum);
                handler.buildTaskRef(childNode, ruleTaskRefSet);
            }
        });
    }
}
