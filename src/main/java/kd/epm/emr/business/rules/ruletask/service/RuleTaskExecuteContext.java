/*
 * Carries the state of one rule task run: per-node statuses, the rule execution parameters, a
 * progress callback, the log id, an execution task id and the node count.
 * getSubTaskBizRuleExecParam derives sub-task parameters from the main parameters, so
 * setBizRuleExecParam must be called first.
 */
package kd.epm.emr.business.rules.ruletask.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeStatusEnum;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.util.Pair;

/**
 * 执行规则任务上下文对象
 */
public class RuleTaskExecuteContext {

    /**
     * Maps node id to node status; the default map is concurrent, so several threads can record
     * statuses, and it rejects null statuses.
     */
    private Map<Long, RuleTaskNodeStatusEnum> statusMap = new ConcurrentHashMap<>();

    /**
     * 规则执行时使用的参数
     */
    private BizRuleExecParam bizRuleExecParam;


    /**
     * 用于做一个反馈
     */
    private BiConsumer<Integer, String> feedBackProcess;

    /**
     * 执行日志id
     */
    private Long ruleTaskLogId;

    private String execTaskId;

    /**
     * 所有的节点
     */
    private int allNodeSize;


    /**
     * @return BizRuleExecParam
     */
    public BizRuleExecParam getBizRuleExecParam() {
        return bizRuleExecParam;
    }

    /**
     * @param subTaskParam 子任务维度对应的数据Map<维度标识，Pair<维度，成员>>
     * @return 子任务需要的新的参数
     */
    public BizRuleExecParam getSubTaskBizRuleExecParam(Map<String, Pair<Long, String>> subTaskParam) {

        // Builds a new parameter object rather than changing the main one. It copies log type,
        // event type and trigger id and sets notSort, then adds the main task's common parameters,
        // then each dimension pair.
        BizRuleExecParam subTaskBizRuleExecParam = new BizRuleExecParam();


        // Throws a NullPointerException if bizRuleExecParam has not been set.
        subTaskBizRuleExecParam.setRuleLogType(bizRuleExecParam.getRuleLogType());
        subTaskBizRuleExecParam.setEventType(bizRuleExecParam.getEventType());
        subTaskBizRuleExecParam.setTriggerId(bizRuleExecParam.getTriggerId());
        subTaskBizRuleExecParam.setNotSort(true);

        /*
         * 主任务的参数
         */
        subTaskBizRuleExecParam.addCommonParamPair(bizRuleExecParam.getCommonParam());

        /*
         * 子任务节点的维度对应的参数
         */
        subTaskParam.forEach((dimNum, pair) -> {
            // Each entry is added under its dimension key, with p1 the dimension id and p2 the
            // member, after the main task's parameters.
            subTaskBizRuleExecParam.addCommonParamPair(dimNum, pair.p1, pair.p2);
        });
        return subTaskBizRuleExecParam;
    }

    /**
     * @param bizRuleExecParam 设置 bizRuleExecParam
     */
    public void setBizRuleExecParam(BizRuleExecParam bizRuleExecParam) {
        this.bizRuleExecParam = bizRuleExecParam;
    }

    /**
     * 获取 statusMap
     *
     * @return statusMap
     */
    public Map<Long, RuleTaskNodeStatusEnum> getStatusMap() {
        return statusMap;
    }

    /**
     * 设置 statusMap
     *
     * @param statusMap statusMap
     */
    public void setStatusMap(Map<Long, RuleTaskNodeStatusEnum> statusMap) {
        // After replacement, put writes into the supplied map, so thread safety then depends on
        // that map.
        this.statusMap = statusMap;
    }

    /**
     * @param ruleTaskNodeId 节点id
     * @param status         节点状态
     */
    public void put(long ruleTaskNodeId, RuleTaskNodeStatusEnum status) {
        // The long id is boxed to a Long key, matching the keys read back through getStatusMap.
        statusMap.put(ruleTaskNodeId, status);
    }

    /**
     * 获取 feedBackProcess
     *
     * @return feedBackProcess
     */
    public BiConsumer<Integer, String> getFeedBackProcess() {
        return feedBackProcess;
    }

    /**
     * 设置 feedBackProcess
     *
     * @param feedBackProcess feedBackProcess
     */
    public void setFeedBackProcess(BiConsumer<Integer, String> feedBackProcess) {
        this.feedBackProcess = feedBackProcess;
    }

    /**
     * @param ruleTaskLogId 设置 ruleTaskLogId
     */
    public void setRuleTaskLogId(Long ruleTaskLogId) {
        this.ruleTaskLogId = ruleTaskLogId;
    }

    /**
     * @return Long
     */
    public Long getRuleTaskLogId() {
        return ruleTaskLogId;
    }

    /**
     * 获取 allNodeSize
     *
     * @return allNodeSize
     */
    public int getAllNodeSize() {
        return allNodeSize;
    }

    /**
     * 设置 allNodeSize
     *
     * @param allNodeSize allNodeSize
     */
    public void setAllNodeSize(int allNodeSize) {
        this.allNodeSize = allNodeSize;
    }

    /**
     * 获取 execTaskId
     *
     * @return execTaskId
     */
    public String getExecTaskId() {
        return execTaskId;
    }

    /**
     * 设置 execTaskId
     *
     * @param execTaskId execTaskId
     */
    public void setExecTaskId(String execTaskId) {
        this.execTaskId = execTaskId;
    }
}
