/*
 * Handler for data-collection task nodes. From the page, it reads the selected task in "eltlask"
 * and the parameter rows of "etltaskenttry" into a RuleTaskConfigEtlTask detail. Going the other
 * way, it parses the saved JSON content, selects the task again and adds a row for each saved
 * parameter that the task still has. buildTaskRef records the task id as a reference of this node
 * type. validNode requires a task config and a value in every parameter row.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigEtlTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteUtil;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

class RuleTaskEtlTaskNodeHandler extends AbstractRuleTaskNodeHandler {
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.ETL_TASK;
    }

    @Override
    public RuleTaskNode buildCurrentPageNode(IDataModel dataModel) {
        RuleTaskNode ruleTaskNode = super.buildCurrentPageNode(dataModel);
        DynamicObject dynamicObject = (DynamicObject) dataModel.getValue("eltlask");
        // With no task selected the node gets no detail, which validNode reports as a missing task
        // setting.
        Optional.ofNullable(dynamicObject).ifPresent(etlTask -> {
            RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
            ruleTaskNodeDetail.setNodeMetaData(getRuleTaskNodeTypeEnum().getMetaData());
            RuleTaskConfigEtlTask ruleTaskConfigEtlTask = new RuleTaskConfigEtlTask();
            ruleTaskConfigEtlTask.setEtlTaskId(etlTask.getLong("id"));
            DynamicObjectCollection ruleTaskEntry = dataModel.getEntryEntity("etltaskenttry");
            if (CollectionUtils.isNotEmpty(ruleTaskEntry)) {
                List<RuleTaskConfigEtlTask.EtlTaskParam> etlTaskParamList = ruleTaskEntry.stream().map(param -> {
                    RuleTaskConfigEtlTask.EtlTaskParam etlTaskParam = new RuleTaskConfigEtlTask.EtlTaskParam();
                    // The parameter number comes from the hidden control key derived from
                    // "etltask_param", while the visible "etltask_param" column holds the
                    // parameter name (see the row filling below).
                    etlTaskParam.setNumber(param.getString(RuleTaskExecuteUtil.getHiddenControlKey("etltask_param")));
                    etlTaskParam.setValue(param.getString("etltask_paramvalue"));
                    return etlTaskParam;
                }).collect(Collectors.toList());
                ruleTaskConfigEtlTask.setEtlTaskParamList(etlTaskParamList);
            }
            ruleTaskNodeDetail.setProperty(ruleTaskConfigEtlTask);
            ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));
        });
        return ruleTaskNode;
    }

    @Override
    public void nodeContentJson2Page(IDataModel dataModel, Object content) {
        super.nodeContentJson2Page(dataModel, content);
        // 清空数据
        dataModel.setValue("eltlask", null);
        dataModel.deleteEntryData("etltaskenttry");
        // The content is cast to String, so a non-string content object raises ClassCastException.
        Optional.ofNullable(JSONUtils.parse((String) content, RuleTaskConfigEtlTask.class)).ifPresent(etlTask -> {
            Long etlTaskId = etlTask.getEtlTaskId();
            dataModel.setValue("eltlask", etlTaskId);
            // 采集任务数据
            DynamicObjectCollection dynamicObjectCollection = DataModelHelper.getParamsByTaskIds(Collections.singletonList(etlTaskId));

            Optional.ofNullable(dynamicObjectCollection).ifPresent(params -> {
                // Parameters are keyed by number; when two rows share a number the later one wins,
                // which avoids toMap's duplicate-key exception.
                Map<String, DynamicObject> paramNumberMap = params.stream().collect(Collectors.toMap(d -> d.getString("params.param_number"),
                    Function.identity(), (oldValue, newValue) -> newValue));
                List<RuleTaskConfigEtlTask.EtlTaskParam> etlTaskParamList = etlTask.getEtlTaskParamList();
                if (CollectionUtils.isNotEmpty(etlTaskParamList)) {
                    // 子分录
                    DynamicObjectCollection entryEntity = dataModel.getDataEntity(true).getDynamicObjectCollection("etltaskenttry");
                    for (RuleTaskConfigEtlTask.EtlTaskParam etlTaskParam : etlTaskParamList) {
                        // Saved parameters whose number the task no longer has are dropped
                        // silently. For example, saved [A, B] against current task parameters [A,
                        // C] adds only row A.
                        DynamicObject dynamicObject = paramNumberMap.get(etlTaskParam.getNumber());
                        Optional.ofNullable(dynamicObject).ifPresent(param -> {
                            DynamicObject addNew = entryEntity.addNew();
                            addNew.set(RuleTaskExecuteUtil.getHiddenControlKey("etltask_param"), param.getString("params.param_number"));
                            addNew.set("etltask_param", param.getString("params.param_name"));
                            addNew.set("etltask_paramvalue", etlTaskParam.getValue());
                        });
                    }
                }
            });
        });
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("数据采集设置", "RuleTaskEtlTaskNodeHandler_1", "epm-emr-business");
    }

    @Override
    public void buildTaskRef(RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet) {
        List<RuleTaskNodeDetail> details = node.getDetail();
        if (CollectionUtils.isNotEmpty(details)) {
            Optional.ofNullable(details.get(0).getProperty()).ifPresent(etlTaskConfig -> {
                // The task id is read by property name and cast to Long; a config without it adds
                // no reference.
                if (etlTaskConfig.getProperty("etlTaskId") != null) {
                    ruleTaskRefSet.add(new RuleTaskRef(getRuleTaskNodeTypeEnum().getType(), (Long) etlTaskConfig.getProperty("etlTaskId")));
                }
            });
        }
    }

    @Override
    public String validNode(RuleTaskNode node) {
        String msg = super.validNode(node);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }
        List<RuleTaskNodeDetail> details = node.getDetail();
        // A missing detail list, or a first detail with no property, gives the missing-task
        // message.
        if (CollectionUtils.isEmpty(details) || details.get(0).getProperty() == null) {
            return ResManager.loadKDString("%s节点中采集任务设置不能为空。", "RuleTaskEtlTaskNodeHandler_3", "epm-emr-business", node.getName());
        }
        RuleTaskConfig etlTaskConfig = details.get(0).getProperty();
        if (etlTaskConfig != null) {
            Collection<RuleTaskConfigEtlTask.EtlTaskParam> etlTaskParamList = (Collection<RuleTaskConfigEtlTask.EtlTaskParam>) etlTaskConfig.getProperty("etlTaskParamList");
            if (CollectionUtils.isNotEmpty(etlTaskParamList)) {
                // Rows are counted from 1 and the first empty value is reported. Values "x", "",
                // "y" report row 2, and a null or empty string both count as empty.
                int rowIndex = 1;
                for (RuleTaskConfigEtlTask.EtlTaskParam etlTaskParam : etlTaskParamList) {
                    Object value = etlTaskParam.getValue();
                    if (value == null || value instanceof String && StringUtils.isEmpty((String) value)) {
                        return ResManager.loadKDString("请填写“%1$s”节点中第“%2$s”行的参数。", "RuleTaskEtlTaskNodeHandler_2", "epm-emr-business",
                            node.getName(), rowIndex);
                    } else {
                        rowIndex++;
                    }
                }
            }
        }
        // msg is always empty by this point, so reaching here means the node is valid.
        return msg;
    }
}
