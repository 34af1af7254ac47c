/*
 * Static helpers for the rule task node editor. buildNode and nodeContentJson2Page hand their work
 * to the handler the factory returns for a node type. showNodeCorrectContent switches which
 * settings panel is visible. The generate methods produce node JSON or RuleTaskNode models, either
 * from a type or from a stored ruleentry row. containerJsonArray2PageEntry writes a JSON array of
 * member nodes into the containerentry grid, and reads the id, type, number and label keys the
 * generate methods write.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandler;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandlerFactory;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

public class RuleTaskExecuteNodeUtil {

    /**
     * Panels that showNodeCorrectContent hides first; the switch then shows only the panel for the
     * chosen type.
     */
    private static final String[] ALL_SETTING_ARRAY = {"noderulesetting", "nodecontainersetting",
            "nodesubtasksetting", "nodeetltasksetting"};

    /**
     * 根据页面节点类型构建当前节点
     * @param dataModel
     * @return 节点类型为空时返回 null
     */
    public static RuleTaskNode buildNode(IDataModel dataModel){
        // An empty nodetype means there is no node to build, so null is returned.
        String type = (String)dataModel.getValue("nodetype");
        if(StringUtils.isEmpty(type)){
            return null;
        }

        RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(type);
        // The factory picks the handler for the type, and that handler reads the page fields into
        // a node.
        RuleTaskNodeHandler builder = RuleTaskNodeHandlerFactory.getHandler(nodeTypeEnum);
        return builder.buildCurrentPageNode(dataModel);
    }


    public static void  nodeContentJson2Page(IDataModel dataModel,Object content,RuleTaskNodeTypeEnum typeEnum){
        RuleTaskNodeHandler builder = RuleTaskNodeHandlerFactory.getHandler(typeEnum);
       builder.nodeContentJson2Page(dataModel,content);
    }

    public static void showNodeCorrectContent(IFormView view, RuleTaskNodeTypeEnum nodeTypeEnum){
        // Hiding all four panels up front means a panel from the previously shown type never stays
        // visible. Types the switch does not list end with every panel hidden.
        view.setVisible(false,ALL_SETTING_ARRAY);
        switch (nodeTypeEnum){
            case RULE:
                view.setVisible(true,new String[]{"noderulesetting","rulecategorydetail"});
                break;
            case RULE_CATEGORY:
                view.setVisible(true,new String[]{"noderulesetting"});
                // A rule category shares the rule panel but hides the category detail.
                view.setVisible(false,new String[]{"rulecategorydetail"});
                break;
            case CONTAINER:
                view.setVisible(true,new String[]{"nodecontainersetting"});
                break;
            case SUB_TASK:
                view.setVisible(true,new String[]{"nodesubtasksetting"});
                IDataModel dataModel = view.getModel();
                // The advanced panel is shown only when IDUtils.isNotNull holds for the subtask_id
                // value converted to a long.
                view.setVisible(IDUtils.isNotNull(LongUtil.toLong(dataModel.getValue("subtask_id"))),new String[]{"subtask_advconap"});
                break;
            case ETL_TASK:
                view.setVisible(true,new String[]{"nodeetltasksetting"});
                break;
            default:
                break;
        }
    }



    public static JSONObject generateNodeByType(RuleTaskNodeTypeEnum ruleExecuteNodeTypeEnum){
        return generateNodeByType(ruleExecuteNodeTypeEnum,null);
    }


    public static JSONObject generateNodeByType(RuleTaskNodeTypeEnum ruleExecuteNodeTypeEnum,String containerNodeId){
        JSONObject jsonObject = new JSONObject();
        // The id is a fresh global id, stored as a string in the JSON.
        String id = DB.genGlobalLongId()+"";
        jsonObject.put("id",id);
        jsonObject.put("type",ruleExecuteNodeTypeEnum.getType());
        jsonObject.put("number",ruleExecuteNodeTypeEnum.getDefNumber());
        jsonObject.put("label",ruleExecuteNodeTypeEnum.getDesc());
        // containerNodeId is null when the one-argument overload is used.
        jsonObject.put("selectedContainerId",containerNodeId);
        return jsonObject;
    }

    public static JSONObject generateNodeByDbDyn(DynamicObject dynamicObject){
        return generateNodeByDbDyn(dynamicObject,null);
    }


    public static JSONObject generateNodeByDbDyn(DynamicObject dynamicObject,String containerNodeId){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id",dynamicObject.getString("id"));
        String type = dynamicObject.getString("nodetype");
        // The number and label come from the enum defaults, not from the row's own nodenumber or
        // nodename.
        RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(type);
        jsonObject.put("type",nodeTypeEnum.getType());
        jsonObject.put("number",nodeTypeEnum.getDefNumber());
        jsonObject.put("label",nodeTypeEnum.getDesc());
        jsonObject.put("selectedContainerId",containerNodeId);
        DynamicObjectCollection nodedetails = dynamicObject.getDynamicObjectCollection("nodedetail");
        // Only the first detail row's property becomes content. A row without details gets no
        // content key.
        if(CollectionUtils.isNotEmpty(nodedetails)){
            jsonObject.put("content",nodedetails.get(0).get("property"));
        }
        return jsonObject;
    }


    public static void containerJsonArray2PageEntry(IDataModel dataModel, JSONArray  content) {
        if(CollectionUtils.isEmpty(content)){
            return;
        }
        //1.新增行数
        AtomicInteger rowIndex = new AtomicInteger(dataModel.getEntryEntity("containerentry").size());
        // Creates one row per array element up front, while the counter advances only for elements
        // that are JSONObjects.
        dataModel.batchCreateNewEntryRow("containerentry", content.size());
        content.stream().filter(n-> n instanceof JSONObject)
                .forEach(n->{
                    dataModel.setValue("container_nodeid", LongUtil.toLong(((JSONObject) n).getString("id")),rowIndex.get());
                    dataModel.setValue("container_nodenumber", ((JSONObject) n).getString("number") ,rowIndex.get());
                    dataModel.setValue("container_nodename",((JSONObject) n).getString("label"),rowIndex.get());
                    String type = ((JSONObject) n).getString("type");
                    // The type column shows the enum description, not the raw type code.
                    dataModel.setValue("container_nodetype",RuleTaskNodeTypeEnum.getByType(type).getDesc(),rowIndex.get());
                    rowIndex.getAndIncrement();
        });
    }


    /**
     * 生成节点
     *
     * @param typeEnum 节点类型
     */
    public static RuleTaskNode generateCommonRuleTaskNodeByType(RuleTaskNodeTypeEnum typeEnum) {
        RuleTaskNode ruleTaskNode = new RuleTaskNode();
        ruleTaskNode.setId(DB.genGlobalLongId());
        ruleTaskNode.setName(typeEnum.getDesc());
        ruleTaskNode.setNumber(typeEnum.getDefNumber());
        ruleTaskNode.setNodeType(typeEnum.getType());
        //开始、结束节点序号为0，其它节点为1
        ruleTaskNode.setSeq((typeEnum == RuleTaskNodeTypeEnum.BEGIN || typeEnum == RuleTaskNodeTypeEnum.END) ? 0 : 1);
        return ruleTaskNode;
    }

}
