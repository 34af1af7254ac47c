/*
 * Runs a batch operation over adjustments loaded by primary key, in a fixed order: hooks,
 * query-parameter preparation, loading, validation, mutex acquisition, and then the subclass's
 * dispose. Subclasses plug in through the empty hook methods and must implement dispose, and
 * isNeedMutex can turn locking off. Ids whose lock was granted are kept in requestMutexIdModelMap
 * so that the finally block releases exactly those. successCount records this task's own
 * increments so they can be taken back out of the shared logger count if the job fails.
 */
package kd.epm.emr.business.adjust.task.operation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustOperationMutexHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.model.param.AdjustOperQueryParam;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;

public abstract class AbstractBatchLoadOperationTask extends AbstractOperationTask {

    private static final Log log = LogFactory.getLog(AbstractBatchLoadOperationTask.class);

    /**
     * Counts only the successes reported by this task instance, separately from the logger's
     * shared counter.
     */
    private final AtomicInteger successCount = new AtomicInteger(0);

    /**
     * Holds the adjustments whose network mutex was granted; releaseMutex releases these ids and
     * no others.
     */
    private final Map<Long, AdjustDataBean<IDynamicRow>> requestMutexIdModelMap = new HashMap<>(16);
    /**
     * Final so subclasses cannot reorder the steps; if loading or validation throws, no lock has
     * been requested yet, so there is nothing to release.
     */
    @Override
    public final void doJob() {

        AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> validatorExecute = new AdjustValidatorExecute<>(_ctx());
        validatorExecute.setAdjLog(getLogger());
        try {

            beforeDispose();

            this.onAddValidators(validatorExecute);

            // The query is scoped to the context's model and business model, and subclasses may
            // add conditions before the beans for getPkIds are loaded.
            AdjustOperQueryParam queryParam = new AdjustOperQueryParam(_ctx().getModelId(), _ctx().getBizModelId());
            this.onPrepareQueryParam(queryParam);

            Map<Long, AdjustDataBean<IDynamicRow>> adjustBeanMap = AdjustQueryServiceHelper.loadAdjustDataBeans(queryParam, this.getPkIds());


            this.beforeValidatorData(adjustBeanMap);


            // 执行校验
            validatorExecute.excute(adjustBeanMap);

            this.afterValidatorData(adjustBeanMap);

            // 互斥锁
            this.requestMutex(adjustBeanMap);

            this.dispose(adjustBeanMap);

        } catch (Throwable t) {

            // Any Throwable, errors included, is recorded as an error message instead of being
            // propagated.
            getLogger().addErrorMsg(AdjustCommonServiceHelper.toString(t));

            // 由于抛异常中断 统计的成功数需要reset
            this.getLogger().getAtomicSuccessConut().addAndGet(successCount.get() * -1);
        }  finally {
            // Runs whether or not dispose completed, so granted locks are released even after a
            // failure.
            this.releaseMutex();
        }
    }

    @Override
    protected void addSuccessCount() {
        // Keeps the local count in step with the logger's. Example: the logger stood at 5 and this
        // task added 3 before throwing, so the catch subtracts 3 and the logger is back at 5.
        successCount.incrementAndGet();
        super.addSuccessCount();
    }

    protected void beforeValidatorData(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

    }
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
    }

    protected void beforeDispose() {

    }
    protected void onPrepareQueryParam(AdjustOperQueryParam queryParam) {

    }

    protected void afterValidatorData(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {

    }

    /**
     * Receives the map after ids whose lock request failed have been removed.
     */
    protected abstract void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans);

    /**
     * Returning false skips both requesting and releasing locks.
     */
    protected boolean isNeedMutex() {
        return true;
    }

    protected void requestMutex(Map<Long, AdjustDataBean<IDynamicRow>> adjustBeanMap) {
        if (isNeedMutex()) {
            // A true value means the lock was granted; false or null counts as a failure.
            Map<Long, Boolean> requestMutexMap = AdjustOperationMutexHelper.requestMutex(adjustBeanMap.keySet(), this.getOperTypeEnum());
            Set<Long> requestErrIds = new HashSet<>(16);
            for (Map.Entry<Long, Boolean> entry : requestMutexMap.entrySet()) {

                Long adjustId = entry.getKey();

                AdjustDataBean<IDynamicRow> adjustDataBean = adjustBeanMap.get(adjustId);

                if (entry.getValue() != null && entry.getValue()) {

                    requestMutexIdModelMap.put(adjustId, adjustDataBean);
                } else {
                    requestErrIds.add(adjustId);

                    // When the helper returns an id that is not in the loaded map, the id itself
                    // is printed for both number and name.
                    String number = adjustDataBean != null ?  adjustDataBean.getHead().getString("number") : String.valueOf(adjustId);
                    String name = adjustDataBean != null ? adjustDataBean.getHead().getString("name") : String.valueOf(adjustId);
                    getLogger().addErrorMsg(
                            String.format(ResManager.loadKDString("分录%1$s（%2$s）申请网络互斥锁失败。", "AbstractBatchLoadOperationTask_1", "epm-emr-business", new Object[0]),
                                    number, name));
                }
            }

            if (!requestErrIds.isEmpty()) {
                // 申请互斥锁失败的id从map中移除，不参与后续处理
                requestErrIds.forEach(adjustBeanMap::remove);
            }
        }
    }


    protected void releaseMutex() {
        // Does nothing when locking is off or no lock was granted.
        if (isNeedMutex() && !requestMutexIdModelMap.isEmpty()) {

            Set<Long> releaseErrorIds = new HashSet<>(requestMutexIdModelMap.size());

            try {
                // Only an explicit false marks a failed release; a null result is not reported.
                Map<Long, Boolean> releaseMutexMap = AdjustOperationMutexHelper.releaseMutex(requestMutexIdModelMap.keySet(), this.getOperTypeEnum());
                // 捕获所有释放失败的id
                releaseMutexMap.entrySet().stream().filter(e -> e.getValue() != null && !e.getValue()).map(Map.Entry::getKey).forEach(releaseErrorIds::add);
            } catch (Exception e) {
                log.error("releaseMutex:",e);
                // If the release call itself throws, every granted id is treated as not released.
                releaseErrorIds.addAll(requestMutexIdModelMap.keySet());
            }

            // Each failed release is logged as a warning that asks the user to unlock the entry by
            // hand in network mutex management.
            requestMutexIdModelMap.forEach((k, v) -> {
                if (releaseErrorIds.contains(k)) {
                    String number = v != null ? v.getHead().getString("number") : String.valueOf(k);
                    String name = v != null ? v.getHead().getString("name") : String.valueOf(k);
                    getLogger().addWarningMsg(String.format(ResManager.loadKDString("分录%1$s（%2$s）释放网络互斥锁失败，请到系统管理-网络互斥中解锁。", "AbstractBatchLoadOperationTask_2", "epm-emr-business", new Object[0]), number, name));
                }
            });
        }
    }
}
