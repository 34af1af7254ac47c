/*
 * Base for validators: the runner injects the context, the shared result, the record log and the
 * data to check before validation runs. Subclasses report findings through addMessage, which
 * writes each one both into the operation result and into the record log. Both getters create an
 * empty instance when none was injected, so messages are still collected. Each message is titled
 * with the key that the subclass supplies.
 */
package kd.epm.emr.business.adjust.validator;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public abstract class AbstractValidator<T> implements IValidator<T> {
    public static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(AbstractValidator.class);

    private AdjustOperationContext _ctx;
    private OperationResult op;
    private T checkData;
    private IAdjustOperationRecordLog log;
    /**
     * When true, addMessage files every message as a warning in the log and leaves its pk unset,
     * whatever error level it is given.
     */
    private boolean isOnlyWarning = false;

    @Override
    public void validate() {

    }

    @Override
    public void setCheckData(T checkData) {
        this.checkData = checkData;
    }

    public T getCheckData() {
        return checkData;
    }

    @Override
    public void setCtx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void setValidateResult(OperationResult op) {
        this.op = op;
    }

    /**
     * Created on first use when no result was injected; messages then go to this private instance,
     * which the runner never sees.
     */
    public OperationResult getOp() {
        if (op == null) {
            op = new OperationResult();
        }
        return op;
    }

    @Override
    public void setAdjLog(IAdjustOperationRecordLog log) {
        this.log = log;
    }

    public IAdjustOperationRecordLog getLog() {
        if (log == null) {
            log = new AdjustOperationRecordLog();
        }
        return log;
    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        // The Boolean argument is unboxed here, so passing null throws a NullPointerException.
        this.isOnlyWarning = isOnlyWarning;
    }

    @Override
    public Boolean isOnlyWarning() {
        return isOnlyWarning;
    }

    /**
     * The pk value is set only in the error branch, so only error entries tie a message to a row
     * id. Warnings, and every message in only-warning mode, carry no pk, while the level name in
     * the info stays the one passed in.
     */
    protected void addMessage(long pkId, String content, ErrorLevel errorLevel) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(errorLevel.name());
        info.setTitle(this.getValidatorKey());
        info.setMessage(content);
        if (ErrorLevel.Warning == errorLevel || isOnlyWarning()) {
            getLog().addWarningMsg(info.getMessage());
        } else {
            info.setPkValue(pkId);
            getLog().addErrorMsg(info.getMessage());
        }
        this.getOp().addErrorInfo(info);
    }

    protected abstract String getValidatorKey();
}
