/*
 * Keeps the business rule node of a rule task in step with the page's ruleentry grid.
 * buildCurrentPageNode turns the grid's ruleid column into one detail that holds an ids list.
 * nodeContentJson2Page parses stored content back, resolves the ids to records and category
 * details, and refills the grid. validNode requires a non-empty ids list, and buildTaskRef turns
 * each id into a reference tagged with the rule node type.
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
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 业务规则设置节点处理.
 */
class RuleTaskRuleNodeHandler extends AbstractRuleTaskNodeHandler {

    /**
     * Builds a single detail whose ids are the ruleid values of all grid rows, in row order. An
     * empty grid gives an empty list, which validNode rejects.
     */
    @Override
    public RuleTaskNode buildCurrentPageNode(IDataModel dataModel) {
        final RuleTaskNode ruleTaskNode = super.buildCurrentPageNode(dataModel);
        final DynamicObjectCollection ruleDyns = dataModel.getEntryEntity("ruleentry");

        final RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
        final RuleTaskConfigCommon property = new RuleTaskConfigCommon();
        property.setIds(ruleDyns.stream().map(dyn -> dyn.getLong("ruleid")).collect(Collectors.toList()));
        ruleTaskNodeDetail.setProperty(property);

        ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));

        return ruleTaskNode;
    }

    /**
     * Expects content to be the JSON string of a RuleTaskConfigCommon, and fills the grid from its
     * ids.
     */
    @Override
    public void nodeContentJson2Page(final IDataModel dataModel, final Object content) {
        super.nodeContentJson2Page(dataModel, content);

        // Clearing first means a null parse result, or ids with no matching record, leave an empty
        // grid and no stale rows.
        dataModel.deleteEntryData("ruleentry");

        Optional.ofNullable(JSONUtils.parse((String) content, RuleTaskConfigCommon.class)).ifPresent(property -> {
            final List<Long> ruleIds = (List<Long>) property.getProperty("ids");

            // One lookup returns number and name for every id, keyed by id.
            Map<Long, DynamicObject> ruleIdDynMap = queryDataByPkId(ruleIds, "id,number,name");
            if (ruleIdDynMap == null || ruleIdDynMap.isEmpty()) {
                return;
            }
            // The row count equals the stored ids that have a record, and ids without a record are
            // skipped, so the rows stay contiguous. For ids [5, 7, 9] with 7 missing, rows 0 and 1
            // get 5 and 9.
            final long rowCount = ruleIds.stream().filter(ruleIdDynMap::containsKey).count();
            dataModel.batchCreateNewEntryRow("ruleentry", (int) rowCount);
            // Category details for all ids are fetched in one call before the loop and then looked
            // up per rule. A rule missing from that result gets null in rulecategorydetail.
            Map<Long, String> ruleCategoryDetailByIds = RuleHelper.getRuleCategoryDetailByIds(ruleIds);

            int rowIndex = 0;
            // rowIndex moves only when an id resolved, so the rows filled match the rowCount rows
            // created above.
            for (Long ruleId : ruleIds) {
                DynamicObject dyn = ruleIdDynMap.get(ruleId);
                if (dyn == null) {
                    continue;
                }
                dataModel.setValue("ruleid", ruleId, rowIndex);
                dataModel.setValue("rulenumber", dyn.getString("number"), rowIndex);
                dataModel.setValue("rulename", dyn.getString("name"), rowIndex);
                dataModel.setValue("rulecategorydetail", ruleCategoryDetailByIds.get(ruleId), rowIndex);
                rowIndex++;
            }
        });
    }

    /**
     * The type that buildTaskRef stamps on each reference.
     */
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.RULE;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("业务规则设置", "RuleExecuteRuleNodeHandler_1",
                "epm-emr-business");
    }

    /**
     * A message from the base check is returned unchanged. Otherwise the node passes, with an
     * empty string, only when its first detail has a non-empty ids list; any other case gets the
     * localized message with the node name in %s.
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
     * Each non-null id in the first detail becomes a reference added to the caller's set. Missing
     * details, property or ids add nothing.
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
