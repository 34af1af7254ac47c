/*
 * Runs the calculate step for each org in the condition's execution set, wrapping each org in its
 * own task for the merge thread pool helper. Each task serializes the context and condition and
 * calls the remote calculate service for its org. A failure is logged and recorded in an instance
 * flag rather than stopping the other tasks. After the helper returns, a set flag becomes one
 * business exception.
 */
package kd.epm.emr.business.allinone.dispatch;

import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.thread.IRunner;
import kd.epm.emr.common.allinone.msservice.MsServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * 多栖计算调度主责
 */
public class McCalculateServiceDispatcher implements IDispatcher<CalculateMergeCondition> {

    public static final Log log = LogFactory.getLog(McCalculateServiceDispatcher.class);


    /**
     * Written from pool threads and the calling thread, hence atomic. It is never reset, so it
     * reflects every failure seen by this instance.
     */
    private final AtomicBoolean isError = new AtomicBoolean(Boolean.FALSE);

    @Override
    public void dispatchService(ExecuteContext _ctx, CalculateMergeCondition condition) {
        try {

            Set<Long> excuteOrgSet = condition.getExcuteOrgSet();
            // An empty set returns without dispatching anything and without raising an error.
            if (CollectionUtils.isEmpty(excuteOrgSet)) return;

            /**
             * 多栖计算， 执行组织的顺序没有依赖关系，可以并发执行，直接提交任务。
             */
            MergeThreadPoolHelper.runInWaiting4MergeCalcute(
                    excuteOrgSet.stream().map(orgId->
                            (IRunner) () ->
                            {
                                try {
                                    // Serialization happens inside each task, so every org's call
                                    // gets its own byte copies of the context and condition.
                                    MsServiceHelper.invokeMcCalculateService(ObjectSerialUtil.toByteSerialized(_ctx),
                                            ObjectSerialUtil.toByteSerialized(condition),orgId);
                                } catch (Throwable t) {
                                    handleFailed(t, _ctx);
                                }
                            }
                    ).toArray(IRunner[]::new)
            );

        } catch (Throwable t) {
            log.error("DispatchCslService Error: ", t);
            handleFailed(t, _ctx);
        }
        // Any recorded failure becomes one generic message here; the details are only in the log.
        if (isError.get()) {
            //执行的过程中发生异常，请检查执行日志。
            throw new KDBizException(ResManager.loadKDString("执行的过程中发生异常，请检查执行日志。", "McCalculateServiceDispatcher_1", "epm-emr-business"));
        }
    }

    private void handleFailed(Throwable t, ExecuteContext ctx) {
        isError.set(true);
        log.error("merge handleFailed", t);
    }

}
