package kd.epm.emr.business.rules.ruletask.service;

import java.util.List;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskLog;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 规则任务管理数据服务层
 */
public interface RuleTaskDataService {
    /**
     * 规则任务保存数据
     *
     * @param ruleTaskEntity 规则任务入参对象
     * @return 实体ID
     */
    long save(RuleTaskEntity ruleTaskEntity);

    /**
     * 根据任务ID查询规则任务
     *
     * @param ruleTaskId 规则任务实体ID
     * @return 规则任务对象
     */
    RuleTaskEntity query(long ruleTaskId);

    /**
     * 保存规则任务日志
     *
     * @param ruleTaskLog 规则任务日志
     * @return 保存后的ID
     */
    long saveLog(RuleTaskLog ruleTaskLog);

    /**
     * 更新规则任务日志状态和描述
     *
     * @param ruleTaskLog     规则任务日志
     * @param operationResult 操作结果
     */
    void updateLog(Long ruleTaskLog, EpbsOperationResult<String> operationResult);

    /**
     * 批量更新规则任务日志状态和描述
     *
     * @param ruleTaskLog     规则任务日志
     * @param operationResult 操作结果
     */
    void updateLog(List<Long> ruleTaskLog, EpbsOperationResult<String> operationResult);
}
