/*
 * Maps each adjustment operation type to the batch task that performs it. Every call builds a new
 * task instance, so groups running at the same time never share one. Types without a case get
 * EmptyOperationTask.
 */
package kd.epm.emr.business.adjust.task.operation;

import kd.epm.emr.business.adjust.task.operation.clone.ChargeOperationTask;
import kd.epm.emr.business.adjust.task.operation.clone.ContinueOperationTask;
import kd.epm.emr.business.adjust.task.operation.clone.CopyOperationTask;
import kd.epm.emr.business.adjust.task.operation.clone.SkipCopyOperationTask;
import kd.epm.emr.business.adjust.task.operation.clone.SpiltCopyOperationTask;
import kd.epm.emr.business.adjust.task.operation.del.DeleteOperationTask;
import kd.epm.emr.business.adjust.task.operation.flow.AuditOperationTask;
import kd.epm.emr.business.adjust.task.operation.flow.BackOperationTask;
import kd.epm.emr.business.adjust.task.operation.flow.SaveOperationTask;
import kd.epm.emr.business.adjust.task.operation.link.CreateLinkOperationTask;
import kd.epm.emr.business.adjust.task.operation.link.DeleteLinkOperationTask;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;

/**
 * 调整批量操作 策略模式
 */
public class AdjustOperTaskStrategy {

    public static IBatchOperationTask getStrategy(AdjustOperationTypeEnum operatorType) {
        // A null type makes this switch throw NullPointerException, which doRunOperationTask
        // avoids by rejecting null first.
        switch (operatorType) {
            // 创建新数据
            case PERIODCONTINUEOPERATION:
            // Both continue types share one task class; the task learns which one it runs through
            // setAdjustOperTypeEnum, which is called after this lookup.
            case YEARCONTINUEOPERATION:
                return new ContinueOperationTask();
            case AUDITOPERATION:
                return new AuditOperationTask();
            case BACKOPERATION:
                return new BackOperationTask();
            case SAVEOPERATION:
                return new SaveOperationTask();
            case DELETEOPERATION:
                return new DeleteOperationTask();
            case COPYOPERATION:
            // Both copy types share CopyOperationTask and are told apart only by the type set on
            // the task.
            case COPYNOCHECKOPERATION:
                return new CopyOperationTask();
            case CHARGEOPERATION:
                return new ChargeOperationTask();
            case SKIPORGCOPYOPERATION:
                return new SkipCopyOperationTask();
            case SPILTORGCOPYOPERATION:
                return new SpiltCopyOperationTask();
            case DELETELINK:
                return new DeleteLinkOperationTask();
            case CREATELINK:
                return new CreateLinkOperationTask();
            // Any type without a case gets a task whose doJob does nothing, so the run ends with
            // no error recorded.
            default:
                return new EmptyOperationTask();
        }
    }

}
