/*
 * Maps a sub-task node between the page and its stored RuleTaskConfigSubTask. The page keeps the
 * chosen task in the subtask field and one subtaskenttry row per dimension. In each row a hidden
 * column holds the selected members as JSON of member id to range index, and the visible column
 * shows their names. nodeContentJson2Page fills both columns from content, while
 * buildCurrentPageNode rebuilds the config from the hidden column only, so the display text is
 * never read back. buildTaskRef records the task, each dimension and each selected member as
 * references.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskAdditionalRefEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigSubTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteUtil;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 子任务设置节点处理.
 */
class RuleTaskSubTaskNodeHandler extends AbstractRuleTaskNodeHandler {
    @Override
    protected RuleTaskNodeTypeEnum getRuleTaskNodeTypeEnum() {
        return RuleTaskNodeTypeEnum.SUB_TASK;
    }

    /**
     * Content is cast to String and parsed as the JSON of a RuleTaskConfigSubTask. Every parameter
     * gets exactly one row, in list order.
     */
    @Override
    public void nodeContentJson2Page(final IDataModel dataModel, final Object content) {
        super.nodeContentJson2Page(dataModel, content);

        // The task field and the grid are reset first, so an unparseable or empty content leaves a
        // blank sub-task page.
        dataModel.setValue("subtask", null);
        dataModel.deleteEntryData("subtaskenttry");
        // Read once outside the loop; together with each row's dimension it selects the member
        // cache used to show names.
        Long modelId = LongUtil.toLong(dataModel.getValue("model_id"));

        Optional.ofNullable(JSONUtils.parse((String) content, RuleTaskConfigSubTask.class)).ifPresent(subTask -> {
            final Long taskId = subTask.getTaskId();
            dataModel.setValue("subtask", taskId);

            List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList = subTask.getSubTaskParamList();
            if (CollectionUtils.isNotEmpty(subTaskParamList)) {
                dataModel.batchCreateNewEntryRow("subtaskenttry", subTaskParamList.size());
                int rowIndex = 0;
                for (RuleTaskConfigSubTask.SubTaskParam subTaskParam : subTaskParamList) {
                    Long dimId = subTaskParam.getDimId();
                    dataModel.setValue("subtask_taskdim", dimId, rowIndex);

                    // A parameter with no mid map but a single memberId is treated as that member
                    // with the ONLY range, so both stored forms display and round-trip the same
                    // way.
                    Map<Long, Integer> midMap = subTaskParam.getMid();
                    if (MapUtils.isEmpty(midMap) && IDUtils.isNotNull(subTaskParam.getMemberId())) {
                        midMap = new HashMap<>(2);
                        midMap.put(subTaskParam.getMemberId(), RangeEnum.ONLY.getIndex());
                    }
                    if (MapUtils.isNotEmpty(midMap)) {
                        // The hidden column keeps the exact id-to-range map as JSON;
                        // buildCurrentPageNode reads this back, not the visible names.
                        dataModel.setValue(RuleTaskExecuteUtil.getHiddenControlKey("subtask_taskmember"), JSONUtils.toString(midMap), rowIndex);
                        List<String> names = new ArrayList<>();
                        // Names resolve only when a cache exists for this model and dimension.
                        // Members not found in it are skipped, and with no cache the visible text
                        // is empty.
                        EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, dimId);
                        if (memberCache != null) {
                            midMap.forEach((memberId, scope) -> {
                                MemberBean member = memberCache.getMember(memberId);
                                if (member != null) {
                                    String name = member.getNameString();
                                    // Any range other than ONLY is appended to the name. For
                                    // example, member East with ONLY and member West with another
                                    // range show as "East,West.<that range's name>".
                                    if (scope != null && scope != RangeEnum.ONLY.getIndex()) {
                                        name = name + "." + RangeEnum.getRangeByVal(scope).getName();
                                    }
                                    names.add(name);
                                }
                            });
                        }
                        dataModel.setValue("subtask_taskmember", String.join(",", names), rowIndex);
                    } else {
                        dataModel.setValue("subtask_taskmember", "", rowIndex);
                    }
                    rowIndex++;
                }
            }
        });
    }

    /**
     * Rebuilds the node from the page. Without a selected subtask, the node returned has no detail
     * set here.
     */
    @Override
    public RuleTaskNode buildCurrentPageNode(IDataModel dataModel) {
        final RuleTaskNode ruleTaskNode = super.buildCurrentPageNode(dataModel);
        // The field is read back as a record, and its id becomes the config's taskId.
        final DynamicObject dynamicObject = (DynamicObject) dataModel.getValue("subtask");
        Optional.ofNullable(dynamicObject).ifPresent(subTask -> {
            final RuleTaskNodeDetail ruleTaskNodeDetail = new RuleTaskNodeDetail();
            ruleTaskNodeDetail.setNodeMetaData(getRuleTaskNodeTypeEnum().getMetaData());
            final RuleTaskConfigSubTask ruleTaskConfigSubTask = new RuleTaskConfigSubTask();
            ruleTaskConfigSubTask.setTaskId(subTask.getLong("id"));

            // 子任务参数
            final DynamicObjectCollection ruleTaskEntry = dataModel.getEntryEntity("subtaskenttry");
            if (CollectionUtils.isNotEmpty(ruleTaskEntry)) {
                // Each grid row becomes one parameter. Rows without a dimension map to null and
                // are filtered out, so they are dropped from the saved config.
                final List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList = ruleTaskEntry.stream().map(param -> {
                    RuleTaskConfigSubTask.SubTaskParam subTaskParam = new RuleTaskConfigSubTask.SubTaskParam();

                    // 子任务维度id
                    long dimId = param.getLong("subtask_taskdim_id");
                    if (IDUtils.isNull(dimId)) {
                        return null;
                    }
                    subTaskParam.setDimId(dimId);

                    // 子任务维度成员多选
                    final String midStr = param.getString(RuleTaskExecuteUtil.getHiddenControlKey("subtask_taskmember"));
                    // LinkedHashMap keeps the members in the order the JSON lists them.
                    Map<Long, Integer> midMap = new LinkedHashMap<>(16);
                    if (StringUtils.isNotEmpty(midStr)) {
                        final Map parse = JSONUtils.parse(midStr, Map.class);
                        if (parse != null) {
                            parse.forEach((k , v) -> {
                                // Keys and values are converted through toString, so they become
                                // Long and Integer whatever types the generic JSON parse produced.
                                // For example {"101":1} becomes 101L mapped to 1.
                                midMap.put(LongUtil.toLong(k.toString()), Integer.valueOf(v.toString()));
                            });
                        }
                    }

                    // An empty selection leaves mid unset rather than storing an empty map.
                    if (MapUtils.isNotEmpty(midMap)) {
                        subTaskParam.setMid(midMap);
                    }
                    return subTaskParam;
                }).filter(Objects::nonNull).collect(Collectors.toList());

                ruleTaskConfigSubTask.setSubTaskParamList(subTaskParamList);
            }

            ruleTaskNodeDetail.setProperty(ruleTaskConfigSubTask);

            ruleTaskNode.setDetail(Collections.singletonList(ruleTaskNodeDetail));
        });
        return ruleTaskNode;
    }

    @Override
    public String getLabelName() {
        return ResManager.loadKDString("子任务设置", "RuleExecuteSubTaskNodeHandler_1",
                "epm-emr-business");
    }

    /**
     * Reads only the first detail. It adds the task reference, then for each parameter with a
     * dimension id a dimension reference plus one member reference per selected member.
     */
    @Override
    public void buildTaskRef(final RuleTaskNode node, Set<RuleTaskRef> ruleTaskRefSet) {
        final List<RuleTaskNodeDetail> details = node.getDetail();
        if (CollectionUtils.isNotEmpty(details)) {
            Optional.ofNullable(details.get(0).getProperty()).ifPresent(subTaskConfig -> {
                // The taskId reference is added without a null check, unlike the dimension and
                // member ids below.
                ruleTaskRefSet.add(new RuleTaskRef(getRuleTaskNodeTypeEnum().getType(), (Long) subTaskConfig.getProperty("taskId")));

                List<RuleTaskConfigSubTask.SubTaskParam> subTaskParamList = (List<RuleTaskConfigSubTask.SubTaskParam>) subTaskConfig.getProperty("subTaskParamList");
                if (CollectionUtils.isNotEmpty(subTaskParamList)) {
                    for (RuleTaskConfigSubTask.SubTaskParam subTaskParam : subTaskParamList) {
                        Long dimId = subTaskParam.getDimId();
                        if (IDUtils.isNotNull(dimId)) {
                            ruleTaskRefSet.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.DIMENSION.getType(), dimId));

                            Map<Long, Integer> midMap = subTaskParam.getMid();
                            if (MapUtils.isNotEmpty(midMap)) {
                                // Only the map keys become references; the range index of each
                                // member is not recorded.
                                midMap.keySet().forEach(memberId -> {
                                    if (IDUtils.isNotNull(memberId)) {
                                        ruleTaskRefSet.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.MEMBER.getType(), memberId));
                                    }
                                });
                            } else {
                                // Without a mid map, the single memberId field is used instead,
                                // matching the fallback used when the page is filled.
                                Long memberId = subTaskParam.getMemberId();
                                if (IDUtils.isNotNull(memberId)) {
                                    ruleTaskRefSet.add(new RuleTaskRef(RuleTaskAdditionalRefEnum.MEMBER.getType(), memberId));
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
