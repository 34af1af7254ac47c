/*
 * A contract that the schedule plan drives: on a fresh instance each setter is called once, then
 * doJob runs the operation with that state.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;

/**
 * 调整抵销批量操作任务接口
 */
public interface IBatchOperationTask {

    /**
     * Called last, after all five setters.
     */
    void doJob();

    void setPkIds(List<Long> pkIds);

    void set_ctx(AdjustOperationContext _ctx);

    void setLog(IAdjustOperationRecordLog log);

    void setUserDefineParam(Map<String, Object> userDefineParam);

    void setAdjustOperTypeEnum(AdjustOperationTypeEnum operTypeEnum);

}
