/*
 * A task returned for unmapped operation types; every method ignores its input, so a run completes
 * without touching data or the log.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;

/**
 * 空操作任务，不执行任何处理
 */
class EmptyOperationTask implements IBatchOperationTask {
    /**
     * Does nothing and throws nothing.
     */
    public void doJob() {

    }

    public void setPkIds(List<Long> pkIds) {

    }

    public void set_ctx(AdjustOperationContext _ctx) {

    }

    public void setLog(IAdjustOperationRecordLog log) {

    }

    public void setUserDefineParam(Map<String, Object> userDefineParam) {

    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperationTypeEnum operTypeEnum) {

    }


}
