/*
 * Runs the registered validators one after another on a single data object, injecting the shared
 * context, result, log and data into each before it runs. All validators write into one
 * OperationResult, which excute returns. A validator whose isContinueValidate returns false is
 * skipped, including its afterValidate hook.
 */
package kd.epm.emr.business.adjust.validator;

import java.util.LinkedHashMap;

import kd.bos.entity.operate.result.OperationResult;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;

public class AdjustValidatorExecute<T> {
    private AdjustOperationContext ctx;
    /**
     * Keyed by runtime class, so adding a second instance of the same class replaces the first but
     * keeps the first one's position in the run order.
     */
    private final LinkedHashMap<Class, IValidator<T>> validators = new LinkedHashMap<>(10);
    private OperationResult validateResult;
    private IAdjustOperationRecordLog adjLog;

    public AdjustValidatorExecute(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public void addValidator(IValidator validator) {
        validators.put(validator.getClass(), validator);
    }

    /**
     * 顺序遍历校验器，执行校验
     * @param checkdata
     * @return 校验结果
     */
    public OperationResult excute(T checkdata) {
        // Every validator gets the same checkdata instance, so changes one makes to it, such as
        // removing failed rows, are seen by the validators after it.
        validators.forEach((className, validator) -> {
            validator.setCtx(ctx);
            validator.setValidateResult(getValidateResult());
            validator.setAdjLog(adjLog);
            validator.setCheckData(checkdata);

            if (validator.isContinueValidate(checkdata)) {
                validator.validate();
                // 钩子函数
                validator.afterValidate();
            }
        });

        return getValidateResult();
    }

    public boolean isSuccess() {
        return getValidateResult().isSuccess();
    }

    public void setValidateResult(OperationResult validateResult) {
        this.validateResult = validateResult;
    }

    /**
     * Created lazily and then kept, so excute, isSuccess and every validator share one result
     * instance.
     */
    public OperationResult getValidateResult() {
        if (validateResult == null) {
            validateResult = new OperationResult();
            setValidateResult(validateResult);
        }
        return validateResult;
    }

    /**
     * A null argument keeps the current log. If no log was ever set, validators receive null, and
     * AbstractValidator then creates its own.
     */
    public void setAdjLog(IAdjustOperationRecordLog adjLog) {
        if (adjLog != null) {
            this.adjLog = adjLog;
        }
    }

    public AdjustOperationContext _ctx() {
        return this.ctx;
    }
}
