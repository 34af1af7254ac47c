/*
 * Keeps the rule category node of a rule task in step with the page's ruleentry grid.
 * buildCurrentPageNode turns the grid's ruleid column into one detail that holds an ids list.
 * nodeContentJson2Page parses stored content back into that list and refills the grid from the
 * records the ids resolve to. validNode then requires the list to be non-empty, and buildTaskRef
 * turns each id into a reference tagged with the rule category node type.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigCommon;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 规则分类设置节点处理.
 */
class RuleTaskRuleCategoryNodeHandler extends AbstractRuleTaskNodeHandler {

    /**
     * Collects ruleid from every grid row, in row order, into a single detail. An empty grid
     * yields an empty ids list, which validNode later rejects.
     */
    @Override
    public RuleTaskNode buildCurrentPageNode(IDataModel dataModel) {
        final RuleTaskNode ruleTaskNode = super.buildCurrentPageNode(dataModel);
        final DynamicObjectCollection ruleCategoryDyns = dataModel.getEntryEntity("ruleentry");

        final RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
        final RuleTaskConfigCommon property = new RuleTaskConfigCommon();
        property.setIds(ruleCategoryDyns.stream().map(dyn -> dyn.getLong("ruleid")).collect(Collectors.toList()));
        ruleTaskNodeDetail.setProperty(property);

        ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));

        return ruleTaskNode;
    }

    /**
     * Redraws the grid from saved content, which is cast to String and parsed as the JSON of a
     * RuleTaskConfigCommon.
     */
    @Override
    public void nodeContentJson2Page(final IDataModel dataModel, final Object content) {
        super.nodeContentJson2Page(dataModel, content);

        // Existing rows are cleared first, so the grid stays empty when the content parses to null
        // or when none of its ids resolves to a record.
        dataModel.deleteEntryData("ruleentry");

        Optional.ofNullable(JSONUtils.parse((String) content, RuleTaskConfigCommon.class)).ifPresent(property -> {
            final List<Long> ruleCategoryIds = (List<Long>) property.getProperty("ids");

            // Number and name for all ids are fetched in one call and keyed by id, so the loop
            // below needs no further queries.
            Map<Long, DynamicObject> ruleCategoryIdDynMap = queryDataByPkId(ruleCategoryIds, "id,number,name");
            if (ruleCategoryIdDynMap == null || ruleCategoryIdDynMap.isEmpty()) {
                return;
            }
            // Rows are created for the stored ids that have a record, and ids without a
            // record are skipped, so deleted categories drop out without gaps. For ids [5, 7, 9]
            // with 7 gone, two rows are created, holding 5 and 9.
            final long rowCount = ruleCategoryIds.stream().filter(ruleCategoryIdDynMap::containsKey).count();
            // Rows are created in one batch and then filled by index. rowIndex advances only for
            // ids that matched a record, so it never goes past rowCount.
            dataModel.batchCreateNewEntryRow("ruleentry", (int) rowCount);
            int rowIndex = 0;
            for (Long ruleCategoryId : ruleCategoryIds) {
                DynamicObject dyn = ruleCategoryIdDynMap.get(ruleCategoryId);
                if (dyn == null) {
                    continue;
                }
                dataModel.setValue("ruleid", ruleCategoryId, rowIndex);
                dataModel.setValue("rulenumber", dyn.getString("number"), rowIndex);
                dataModel.setValue("rulename", dyn.getString("name"), rowIndex);

                rowIndex++;
            }
        });
    }

    /**
     * Supplies the type that buildTaskRef puts on each reference.
     */
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.RULE_CATEGORY;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("规则分类设置", "RuleExecuteRuleCategoryNodeHandler_1",
                "epm-emr-business");
    }

    /**
     * Base checks run first, and their message is returned as is. Only the first detail is
     * inspected: the node passes with an empty string when that detail's ids list is non-empty,
     * and otherwise gets a localized message with the node name put in place of %s.
     */
    @Override
    public String validNode(final RuleTaskNode node) {
        String msg = super.validNode(node);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }

        final List<RuleTaskNodeDetail> details = node.getDetail();
        if (CollectionUtils.isNotEmpty(details)) {
            RuleTaskConfigCommon property = (RuleTaskConfigCommon) details.get(0).getProperty();
            if (property != null && CollectionUtils.isNotEmpty((Collection) property.getProperty("ids"))) {
                return "";
            }
        }

        return ResManager.loadKDString("%s节点中规则设置不能为空。",
                "RuleExecuteRuleNodeHandler_2",
                "epm-emr-business",
                node.getName());
    }

    /**
     * Adds one reference per non-null id of the first detail to the caller's set. A node without
     * details, property or ids adds nothing.
     */
    @Override
    public void buildTaskRef(final RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet) {
        final List<RuleTaskNodeDetail> details = node.getDetail();
        if (CollectionUtils.isNotEmpty(details)) {
            Optional.ofNullable(details.get(0).getProperty()).ifPresent(commonTaskConfig -> {
                List<Long> ids = (List) commonTaskConfig.getProperty("ids");
                if (CollectionUtils.isNotEmpty(ids)) {
                    ids.stream().filter(Objects::nonNull).forEach(id -> ruleTaskRefSet.add(new RuleTaskRef(getRuleTaskNodeTypeEnum().getType(), id)));
                }
            });
        }
    }
}
