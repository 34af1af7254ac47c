/*
 * Shared base for the rule-task node handlers. It builds a node's id, name, number, description
 * and type either from the page data model or from a front-end node map whose "data" entry carries
 * label, number, type, desc and a JSON "content". It also checks those common fields. Each
 * subclass supplies its node type enum, which selects the metadata entity used for detail metadata
 * and for queryDataByPkId. The default nodeContentJson2Page and buildTaskRef do nothing, so a
 * subclass that needs page loading or reference collection overrides them.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

abstract class AbstractRuleTaskNodeHandler implements RuleTaskNodeHandler {

    /**
     * A node number must be one or more ASCII digits, letters, underscores or hyphens. For example
     * "etl_01-a" matches, but a number with a space or a Chinese character does not.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");

    @Override
    public RuleTaskNode buildCurrentPageNode(IDataModel dataModel) {
        RuleTaskNode ruleTaskNode = new RuleTaskNode();
        ruleTaskNode.setId(LongUtil.toLong(dataModel.getValue("nodeid")));
        Object value = dataModel.getValue("nodename");
        // The name is taken only when the model value is an OrmLocaleValue; any other value leaves
        // the name unset, and validNode then reports the empty name.
        if (value instanceof OrmLocaleValue) {
            ruleTaskNode.setName(((OrmLocaleValue) value).getLocaleValue());
        }
        ruleTaskNode.setNumber((String) dataModel.getValue("nodenumber"));
        ruleTaskNode.setDescription((String) dataModel.getValue("nodedesc"));
        ruleTaskNode.setNodeType((String) dataModel.getValue("nodetype"));
        return ruleTaskNode;
    }

    @Override
    public void nodeContentJson2Page(IDataModel dataModel, Object content) {
    }

    @Override
    public String validNode(RuleTaskNode node) {
        // An empty string means valid, so a null node passes here; the checks stop at the first
        // failing field.
        if (node == null) {
            return "";
        }
        String name = node.getName();
        if (StringUtils.isEmpty(name)) {
            return ResManager.loadKDString("节点名称不能为空。", "AbstractRuleTaskNodeHandler_1", "epm-emr-business");
        }
        if (StringUtils.isEmpty(node.getNumber())) {
            return ResManager.loadKDString("%s编码不能为空。", "AbstractRuleTaskNodeHandler_2", "epm-emr-business", name);
        }
        // Unlike the other checks, a malformed number throws KDBizException instead of returning a
        // message, so callers that only collect messages get an exception for this case.
        if (!PATTERN.matcher(node.getNumber()).matches()) {
            throw new KDBizException(String.format(ResManager.loadKDString("节点编码[%s]不符合要求，只能输入数字、字母、减号和下划线。", "AbstractRuleTaskNodeHandler_3", "epm-emr-business"), node.getNumber()));
        }

        if (StringUtils.isEmpty(node.getNodeType())) {
            return ResManager.loadKDString("%s类型不能为空。", "AbstractRuleTaskNodeHandler_4", "epm-emr-business", name);
        }
        return "";
    }

    @Override
    public RuleTaskNode buildNodeByNodeMap(Map<String, Object> nodeMap, Map<Long, Map<String, Object>> allNodeMap) {
        RuleTaskNode ruleTaskNode = new RuleTaskNode();
        // If the map has no "data" entry, an empty node with no fields set is returned. The cast
        // treats every data value as a String.
        Optional.ofNullable((Map<String, String>) nodeMap.get("data")).ifPresent(data -> {
            Long nodeId = LongUtil.toLong(nodeMap.get("id"));
            String nodeType = data.get("type");
            ruleTaskNode.setId(nodeId);
            ruleTaskNode.setName(data.get("label"));
            ruleTaskNode.setNumber(data.get("number"));
            ruleTaskNode.setNodeType(nodeType);
            ruleTaskNode.setDescription(data.get("desc"));
            RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
            ruleTaskNodeDetail.setNodeMetaData(RuleTaskNodeTypeEnum.getByType(nodeType).getMetaData());
            ruleTaskNodeDetail.setProperty(JSONUtils.parse(data.get("content"), RuleTaskConfig.class));
            // The detail list is an immutable single-element list, so subclasses replace it with
            // setDetail instead of adding to it.
            ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));
        });
        return ruleTaskNode;
    }


    /**
     * Subclasses return their own node type; it decides the metadata entity and, in buildTaskRef
     * overrides, the reference type.
     */
    protected abstract RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum();

    /**
     * 查询主键数据
     *
     * @param ids id集合
     * @return 主键数据map
     */
    protected Map<Long, DynamicObject> queryDataByPkId(List<Long> ids, String selectFields) {
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(getRuleTaskNodeTypeEnum().getMetaData(),
            selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        // Collectors.toMap has no merge function here, so two returned rows with the same id would
        // throw IllegalStateException.
        return dynamicObjectCollection.stream().collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
    }

    /**
     * 构建节点使用的引用数据，如引用的规则，参数等
     *
     * @param node          节点信息
     * @param ruleTaskRefSet 配置项ID set
     */
    public void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet){}

}
