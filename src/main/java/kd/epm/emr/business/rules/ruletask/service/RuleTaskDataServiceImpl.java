/*
 * Stores rule task definitions and their run logs in the emr_rule_task_entity and
 * emr_rule_task_log entities. save rejects a new task whose model, domain and number are already
 * used, and rejects any definition whose node relations or sub-task references form a cycle. It
 * then inserts the task, or replaces the stored row while keeping its original creator and
 * creation time. Run logs are inserted through LogORM; updateLog reloads them, sets status, end
 * time and message from an EpbsOperationResult, writes them back and reports each status to
 * RuleTaskHelper.
 */
package kd.epm.emr.business.rules.ruletask.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskRunningStatusEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskLog;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 规则任务管理服务层实现
 */
public class RuleTaskDataServiceImpl implements RuleTaskDataService {

    /**
     * Created eagerly in the static block; because the constructor is private, getInstance is the
     * only way to reach the instance.
     */
    private static final RuleTaskDataServiceImpl INSTANCE;

    static {
        INSTANCE = new RuleTaskDataServiceImpl();
    }

    private RuleTaskDataServiceImpl() {

    }

    public static RuleTaskDataServiceImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public long save(RuleTaskEntity ruleTaskEntity) {
        Long primaryKey = ruleTaskEntity.getId();
        // A null id marks a new task, and uniqueness is checked only then: an existing row with
        // the same model, domain and number aborts the save.
        if (IDUtils.isNull(primaryKey)) {
            boolean isExist = QueryServiceHelper.exists("emr_rule_task_entity", new QFilter[]{new QFilter("model", "=", ruleTaskEntity.getModel())
                    .and(new QFilter("domain", "=", ruleTaskEntity.getDomain()).and(new QFilter("number", "=", ruleTaskEntity.getNumber())))});
            if (isExist) {
                throw new KDBizException(ResManager.loadKDString("任务新增失败，已存在编码为%1$s的任务，请调整后再执行手工新增。", "RuleTaskDataServiceImpl_2",
                        "epm-emr-business", new Object[]{ruleTaskEntity.getNumber()}));
            }
        }
        // 校验规则任务中是否存在循环引用
        boolean searchCirculateRef = this.checkCirculateRef(ruleTaskEntity);
        // The cycle check runs for both new and existing tasks before anything is written.
        if (searchCirculateRef) {
            throw new KDBizException(ResManager.loadKDString("存在循环引用节点。", "RuleTaskDataServiceImpl_1",
                    "epm-emr-business", new Object[0]));
        }
        // modifytime and modifier are overwritten on every save, whatever the entity carried.
        DynamicObject ruleTaskNew = ruleTaskEntity.genDynamicObject();
        //最后修改时间
        ruleTaskNew.set("modifytime", new Date());
        //最后修改者
        ruleTaskNew.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        // For a new task the id is read back from the object after SaveServiceHelper.save and
        // copied into the entity, so callers get it from both the return value and the entity.
        if (IDUtils.isNull(primaryKey)) {
            ruleTaskNew.set("createtime", new Date());
            ruleTaskNew.set("creator", RequestContext.getOrCreate().getCurrUserId());
            SaveServiceHelper.save(new DynamicObject[]{ruleTaskNew});
            ruleTaskEntity.setId(ruleTaskNew.getLong("id"));
            return ruleTaskEntity.getId();
        } else {
            // Only creator and createtime are read from the stored row, because those are the
            // values to carry over into the replacement.
            QFilter[] primaryKeyFilter = new QFilter("id", "=", primaryKey).toArray();
            String historyKeepProperties = "createtime,creator";
            DynamicObject history = QueryServiceHelper.queryOne("emr_rule_task_entity", historyKeepProperties, primaryKeyFilter);
            // If no stored row has this id, the object is saved as built, with no creator or
            // creation time set.
            if (Objects.isNull(history)) {
                SaveServiceHelper.save(new DynamicObject[]{ruleTaskNew});
                ruleTaskEntity.setId(ruleTaskNew.getLong("id"));
                return ruleTaskEntity.getId();
            } else {
                // Copies createtime and creator from the stored row so the replacement keeps them.
                Arrays.stream(historyKeepProperties.split(",")).forEach(property -> {
                    ruleTaskNew.set(property, history.get(property));
                });
                // The stored row is replaced, not updated in place: it is deleted by id and the
                // rebuilt object saved inside the TXUtils.required callback.
                TXUtils.required(tx -> {
                    DeleteServiceHelper.delete("emr_rule_task_entity", primaryKeyFilter);
                    SaveServiceHelper.save(new DynamicObject[]{ruleTaskNew});
                    ruleTaskEntity.setId(ruleTaskNew.getLong("id"));
                });
                return ruleTaskEntity.getId();
            }
        }
    }

    /**
     * 校验规则任务中是否存在循环引用.使用dfs算法
     *
     * @param ruleTaskEntity 规则任务
     * @return true - 存在循环引用
     */
    private boolean checkCirculateRef(RuleTaskEntity ruleTaskEntity) {
        List<RuleTaskNodeRelation> ruleTaskNodeRelationList = ruleTaskEntity.getRuleTaskNodeRelationList();
        if (CollectionUtils.isNotEmpty(ruleTaskNodeRelationList)) {
            // Builds an adjacency list from source node to target nodes, e.g. relations 1→2, 2→3,
            // 3→1 give {1:[2], 2:[3], 3:[1]}, which hasCycle reports as a cycle.
            Map<Long, List<Long>> ruleTaskNodeRelationMap = ruleTaskNodeRelationList.stream()
                    .collect(Collectors.groupingBy(RuleTaskNodeRelation::getSourceNode, LinkedHashMap::new,
                            Collectors.mapping(RuleTaskNodeRelation::getTargetNode, Collectors.toList())));
            boolean hasCycle = this.hasCycle(ruleTaskNodeRelationMap);
            if (hasCycle) {
                return true;
            }
        }

        // The second check spans tasks: every stored task with sub-task references is read, one
        // result per reference entry, and grouped into task id → referenced task ids.
        String selectFields = new StringJoiner(",").add("id")
                .add(RuleUtil.getFieldOfEntry("basedataref", "refid")).toString();
        DynamicObjectCollection subTasks = QueryServiceHelper.query("emr_rule_task_entity", selectFields,
                new QFilter(RuleUtil.getFieldOfEntry("basedataref", "reftype"), "=", RuleTaskNodeTypeEnum.SUB_TASK.getType()).toArray());
        Map<Long, List<Long>> task2OtherTasks = subTasks.stream()
                .collect(Collectors.groupingBy(subTask -> subTask.getLong("id"), HashMap::new,
                        Collectors.mapping(subTask -> subTask.getLong(RuleUtil.getFieldOfEntry("basedataref", "refid")), Collectors.toList())));

        List<RuleTaskRef> ruleTaskRefList = ruleTaskEntity.getRuleTaskRefList();
        if (CollectionUtils.isNotEmpty(ruleTaskRefList)) {
            List<Long> subTaskIds = ruleTaskRefList.stream()
                    .filter(ruleTaskRef -> RuleTaskNodeTypeEnum.SUB_TASK.getType().equals(ruleTaskRef.getRefType()))
                    .map(RuleTaskRef::getRefId).collect(Collectors.toList());
            // This task's stored edges are replaced by its in-memory sub-task references, so the
            // edits being saved are what gets checked against the other stored tasks.
            task2OtherTasks.put(ruleTaskEntity.getId(), subTaskIds);
            return hasCycle(task2OtherTasks);
        }
        // With no references in the entity, the cross-task check is skipped.
        return false;
    }

    /**
     * Starts a depth-first search from each key not yet visited; visited is shared across starts,
     * so each node is expanded at most once.
     */
    private boolean hasCycle(Map<Long, List<Long>> ruleTaskNodeRelationMap) {
        Set<Long> visited = new HashSet<>();
        Set<Long> recursionStack = new HashSet<>();

        for (Map.Entry<Long, List<Long>> entry : ruleTaskNodeRelationMap.entrySet()) {
            Long k = entry.getKey();
            if (!visited.contains(k)) {
                if (dfsDetectCycle(k, ruleTaskNodeRelationMap, visited, recursionStack)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * recursionStack holds the nodes on the current path, so reaching one again is a back edge.
     * For 1→2→1: visit 1 (stack {1}), visit 2 (stack {1,2}), neighbour 1 is on the stack, so the
     * result is true.
     */
    private boolean dfsDetectCycle(Long node, Map<Long, List<Long>> ruleTaskNodeRelationMap, Set<Long> visited, Set<Long> recursionStack) {
        if (recursionStack.contains(node)) {
            return true; // 发现一个回路
        }

        if (visited.contains(node)) {
            return false; // 节点已访问过，不会导致回路
        }

        visited.add(node);
        recursionStack.add(node);

        // Nodes with no entry in the map count as leaves; recursion depth grows with path length.
        for (Long neighbor : ruleTaskNodeRelationMap.getOrDefault(node, new ArrayList<>())) {
            if (dfsDetectCycle(neighbor, ruleTaskNodeRelationMap, visited, recursionStack)) {
                return true;
            }
        }

        // Removing the node on exit keeps shared descendants from being flagged: with 1→2, 1→3,
        // 2→4 and 3→4, node 4 is visited but off the stack when reached from 3, so no cycle.
        recursionStack.remove(node);
        return false;
    }

    @Override
    public RuleTaskEntity query(long ruleTaskId) {
        // Loads the full stored row by id and converts it back into the model.
        DynamicObject ruleTask = BusinessDataServiceHelper.loadSingle(ruleTaskId, "emr_rule_task_entity");
        return new RuleTaskEntity().genObjectFromDynamicObject(ruleTask);
    }


    @Override
    public long saveLog(RuleTaskLog ruleTaskLog) {
        DynamicObject dynamicObject = ruleTaskLog.genDynamicObject();
        // A null object from genDynamicObject fails here with a NullPointerException carrying the
        // localized message, before any insert.
        Objects.requireNonNull(dynamicObject, ResManager.loadKDString("规则任务日志保存失败。", "RuleTaskDataServiceImpl_3",
                "epm-emr-business", new Object[0]));
        long[] saved = LogORM.create().insert(Collections.singletonList(dynamicObject));
        // Returns the first id LogORM reports as inserted, or 0 when it reports none.
        return saved != null && saved.length != 0 ? saved[0] : 0;
    }

    /**
     * 更新任务日志的状态和描述
     *
     * @param ruleTaskLog     任务日志ID
     * @param operationResult 运行结果
     */
    @Override
    public void updateLog(Long ruleTaskLog, EpbsOperationResult<String> operationResult) {
        Objects.requireNonNull(ruleTaskLog, "ruleTaskLog ID can not be null");
        // Selects every property of the log entity not marked DbIgnore, so the whole row is loaded
        // and can be written back by update.
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("emr_rule_task_log");
        String fields = dataEntityType.getProperties().stream().filter(property -> !property.isDbIgnore())
                .map(IMetadata::getName).collect(Collectors.joining(","));
        DynamicObjectCollection dynamicObjects = LogORM.create().query("emr_rule_task_log", fields,
                new QFilter("id", "=", ruleTaskLog).toArray(), 1,0);
        // If no log row has the given id the collection is empty and nothing changes.
        dynamicObjects.forEach(updateDynamicObject(operationResult));
        LogORM.create().update(dynamicObjects);
    }

    /**
     * 更新任务日志的状态和描述
     *
     * @param ruleTaskLogs    任务日志ID
     * @param operationResult 运行结果
     */
    @Override
    public void updateLog(List<Long> ruleTaskLogs, EpbsOperationResult<String> operationResult) {
        Objects.requireNonNull(ruleTaskLogs, "ruleTaskLog ID can not be null");
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType("emr_rule_task_log");
        String fields = dataEntityType.getProperties().stream().filter(property -> !property.isDbIgnore())
                .map(IMetadata::getName).collect(Collectors.joining(","));
        DynamicObjectCollection dynamicObjects = LogORM.create().query("emr_rule_task_log", fields,
                new QFilter("id", "in", ruleTaskLogs).toArray(), ruleTaskLogs.size(),0);
        // Every matched log gets the same status, message and end time from the one result.
        dynamicObjects.forEach(updateDynamicObject(operationResult));
        LogORM.create().update(dynamicObjects);
    }

    /**
     * A success result sets SUCCESS. Otherwise the result's data string picks STOP or FORCE_STOP
     * when it matches those statuses, and FAIL when it matches neither. The message is stored only
     * on non-success and is cut to its first 2000 characters, so a 2500-character message keeps
     * characters 0 to 1999.
     */
    private Consumer<DynamicObject> updateDynamicObject(EpbsOperationResult<String> operationResult) {
        return dynamicObject -> {
            if (operationResult.isSuccess()) {
                updateStatus(dynamicObject, RuleTaskRunningStatusEnum.SUCCESS.getStatus());
            } else {
                // 暂停
                if (RuleTaskRunningStatusEnum.STOP.getStatus().equals(operationResult.getData())) {
                    updateStatus(dynamicObject, RuleTaskRunningStatusEnum.STOP.getStatus());
                } else if (RuleTaskRunningStatusEnum.FORCE_STOP.getStatus().equals(operationResult.getData())) {
                    // 强制停止
                    updateStatus(dynamicObject, RuleTaskRunningStatusEnum.FORCE_STOP.getStatus());
                } else {
                    updateStatus(dynamicObject, RuleTaskRunningStatusEnum.FAIL.getStatus());
                }
                String msg = operationResult.getMsg();
                if (StringUtils.isNotEmpty(msg)) {
                    dynamicObject.set("opdesc", (msg.length() < 2000 ? msg : msg.substring(0, 2000)));
                }
            }
            // endtime is set for every outcome, including success.
            dynamicObject.set("endtime", new Date());
        };
    }

    /**
     * Sets the status on the row and passes the log id and status to RuleTaskHelper as well.
     */
    private void updateStatus(DynamicObject dynamicObject, String status) {
        dynamicObject.set("status", status);
        RuleTaskHelper.setRuleTaskLogStatus(dynamicObject.getLong("id"), status);
    }

}
