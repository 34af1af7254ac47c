/*
 * Contract the runner drives: setters first, then isContinueValidate, then validate and
 * afterValidate. The default result and log setters ignore their argument, so an implementation
 * that doesn't override them never receives the shared objects.
 */
package kd.epm.emr.business.adjust.validator;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;

public interface IValidator<T> {
    void validate();

    default void afterValidate() {
    }

    void setCheckData(T checkData);

    void setCtx(AdjustOperationContext ctx);

    default void setValidateResult(OperationResult op) {

    }

    default void setAdjLog(IAdjustOperationRecordLog log) {
    }

    void setOnlyWarning(Boolean isOnlyWarning);

    Boolean isOnlyWarning();

    /**
     * Defaults to true, so every validator runs unless it overrides this.
     */
    default Boolean isContinueValidate(T checkData) {
        return Boolean.TRUE;
    };
}
