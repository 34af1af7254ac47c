package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;

/**
 * Per-type behaviour for rule task nodes, obtained through RuleTaskNodeHandlerFactory.
 */
public interface RuleTaskNodeHandler {

    /**
     * 构建当前页面节点对象
     *
     * @param dataModel 数据
     * @return 节点对象
     */
    RuleTaskNode buildCurrentPageNode(IDataModel dataModel);


    /**
     * 根据前端传递节点信息构建节点对向
     *
     * @param nodeMap    节点集合
     * @param allNodeMap 节点对应MAP
     * @return 节点信息
     */
    RuleTaskNode buildNodeByNodeMap(Map<String, Object> nodeMap, Map<Long, Map<String, Object>> allNodeMap);

    /**
     * Fills the page from a node's saved content.
     */
    void nodeContentJson2Page(IDataModel dataModel, Object content);


    /**
     * 获取节点标签
     * @return 节点标签名称
     */
    String getLabelName();

    /**
     * Returns an empty string when the node is valid, otherwise the message to show.
     */
    String validNode(RuleTaskNode object);

    void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet);

}
