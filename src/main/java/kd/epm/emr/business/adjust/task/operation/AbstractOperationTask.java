/*
 * Holds the state each batch operation task needs: context, record logger, operation type, primary
 * keys and free-form user parameters. This state is injected through the IBatchOperationTask
 * setters and exposed to subclasses through getters. Success counting is delegated to the logger,
 * and a GlobalIdDistributer is created lazily the first time it is requested.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.helper.GlobalIdDistributer;
import kd.epm.emr.common.adjust.model.recordLog.IAdjustOperationRecordLog;

public abstract class AbstractOperationTask implements IBatchOperationTask {

    private GlobalIdDistributer idDistributor;

    private IAdjustOperationRecordLog logger;

    private AdjustOperationContext _ctx;

    private AdjustOperationTypeEnum operTypeEnum;

    private Map<String, Object> userDefineParam;


    private List<Long> pkIds;

    protected void addSuccessCount() {
        // AbstractBatchLoadOperationTask overrides this to keep its own tally and still calls
        // through, so the logger count stays current.
        getLogger().addSuccessCount();
    }


    public List<Long> getPkIds() {
        return pkIds;
    }

    public IAdjustOperationRecordLog getLogger() {
        return logger;
    }

    @Override
    public void setLog(IAdjustOperationRecordLog logger) {
        this.logger = logger;
    }

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void set_ctx(AdjustOperationContext _ctx) {
        this._ctx = _ctx;
    }


    @Override
    public void setPkIds(List<Long> pkIds) {
        this.pkIds = pkIds;
    }

    @Override
    public void setUserDefineParam(Map<String, Object> userDefineParam) {
        this.userDefineParam = userDefineParam;
    }

    protected  <T> T getUserDefineParam(String key) {
        return getUserDefineParam(key, null);
    }

    protected <T> T getUserDefineParam(String key, T defaultVal) {
        // Returns defaultVal when no map was set, when the key is absent, or when it maps to null.
        if (userDefineParam == null) {
            return defaultVal;
        }
        // The cast is unchecked, so a value of another type fails with ClassCastException only
        // where the caller uses it as T.
        T value = (T) userDefineParam.get(key);
        return value == null ? defaultVal : value;
    }

    public GlobalIdDistributer getIdDistributor() {
        // Created on the first call and reused afterwards; setPkIds must have been called first
        // because the size of pkIds is read. The first argument is never below 20: 5 ids give 20,
        // and 50 ids give 50.
        if (idDistributor == null) {
            idDistributor = new GlobalIdDistributer(Math.max(getPkIds().size(), 20), 1);
        }
        return idDistributor;
    }

    @Override
    public void setAdjustOperTypeEnum(AdjustOperationTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperationTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }
}
