/*
 * Supplies the node-type column of a custom grid: a visible type field, a hidden field holding the
 * type code, and one row per selectable node type. Column ids tie the data to the fields: a
 * RuleTaskCustomColData with id 1 fills "type", and one with id 2 fills "type_hidden".
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomColData;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class RuleTaskNodeCustomBuilder extends AbstractRuleTaskCustomBuilder {

    public static final String TYPE = "type";


    /**
     * 获取字段信息集合
     * 仅限于自定义字段
     */
    @Override
    public List<FieldInfo> getFileds() {
        List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>(16);
        fieldInfoList.add(new FieldInfo(1L, 0L, TYPE, ResManager.loadKDString("节点类型",
                "RuleTaskNodeCustomBuilder_1", "epm-emr-business"), BizModelErDataTypeEnum.STRING));
        //添加隐藏值字段
        fieldInfoList.add(new FieldInfo(2L, 0L, getHiddenValue(TYPE), ResManager.loadKDString("节点类型",
                "RuleTaskNodeCustomBuilder_1", "epm-emr-business"), BizModelErDataTypeEnum.STRING));
        return fieldInfoList;
    }


    /**
     * 获取数据集合
     * 下标0即为：单据体第一行数据
     */
    @Override
    public List<List<RuleTaskCustomColData>> getData() {
        // Rows come in a fixed order: rule, rule category, ETL task. Container, sub-task, begin
        // and end are not offered.
        List<List<RuleTaskCustomColData>> ruleTaskCustomDataList = new ArrayList<List<RuleTaskCustomColData>>(16);
        //规则
        ruleTaskCustomDataList.add(Arrays.asList(new RuleTaskCustomColData(1L, RuleTaskNodeTypeEnum.RULE.getDesc()),
                new RuleTaskCustomColData(2L, RuleTaskNodeTypeEnum.RULE.getType())));
        //规则组
        ruleTaskCustomDataList.add(Arrays.asList(new RuleTaskCustomColData(1L, RuleTaskNodeTypeEnum.RULE_CATEGORY.getDesc()),
                new RuleTaskCustomColData(2L, RuleTaskNodeTypeEnum.RULE_CATEGORY.getType())));
        //ETL任务
        ruleTaskCustomDataList.add(Arrays.asList(new RuleTaskCustomColData(1L, RuleTaskNodeTypeEnum.ETL_TASK.getDesc()),
                new RuleTaskCustomColData(2L, RuleTaskNodeTypeEnum.ETL_TASK.getType())));
        return ruleTaskCustomDataList;
    }



}
