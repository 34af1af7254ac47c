/*
 * Runs a smart merge as a bottom-up walk of the org graph, starting from the graph's last nodes. A
 * node is submitted once its children are finished and a global permit looks free. Its parents are
 * queued once all of its currency shares are converted. Each submitted node calculates once, then
 * converts per currency on a pool thread, counting leaf and merged orgs for progress. Errors from
 * any thread go to a shared list; a non-empty list or an abort flag stops both the loop and the
 * node tasks. Finally the progress record gets a status, the joined error log, the end time and
 * the duration.
 */
package kd.epm.emr.business.allinone.dispatch;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.helper.MergeProcessHelper;
import kd.epm.emr.business.allinone.helper.MergeThreadPoolHelper;
import kd.epm.emr.business.allinone.helper.ProgressCacheHelper;
import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.model.graph.ExecuteOrgNode;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraph;
import kd.epm.emr.business.allinone.model.graph.MergeOrgOrientGraphTaskNode;
import kd.epm.emr.business.allinone.model.graph.ShareMergeOrgOrientGraphTaskNode;
import kd.epm.emr.business.allinone.thread.AbortThreadHelper;
import kd.epm.emr.business.allinone.thread.JVMShutdownHook;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.emr.common.allinone.msservice.MsServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class SmartMergeCslServiceDispatcher implements IDispatcher<MergeCondition> {

    public static final Log log = LogFactory.getLog(SmartMergeCslServiceDispatcher.class);

    /**
     * Static, so it caps node tasks across all instances in the JVM at 500. A permit is taken in
     * consumerNode and released when the task ends.
     */
    private static final Semaphore semaphore = new Semaphore(500);

    /**
     * Copy-on-write because worker threads append to it. Any entry marks the run failed, makes
     * isRunning false and is joined into the saved log.
     */
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /**
     * Both counters grow per converted share by the number of org nodes it references: leafCount
     * for leaf orgs, mergeCount for others. Their values go to the progress cache on each loop
     * pass and at the end.
     */
    public final AtomicInteger leafCount = new AtomicInteger(0);
    public final AtomicInteger mergeCount = new AtomicInteger(0);

    @Override
    public void dispatchService(ExecuteContext _ctx, MergeCondition condition) {
        try {

            // 监控合并进度
            JVMShutdownHook.monitorMergeProgress(_ctx.getProgressId());

            // 1.执行组织merg
            excuteOrgCsl(_ctx, condition);
        } catch (Throwable t) {
            log.error("DispatchCslService Error: ", t);
            handleFailed(t, _ctx);
        }finally {

            try {
                // Final counts are written before the cache entry is removed. A failure in this
                // cleanup is recorded like any other error, so it turns the saved status to
                // failed.
                ProgressCacheHelper.resetProcessNoLock(_ctx.getProgressId(),leafCount.get(),mergeCount.get());
                ProgressCacheHelper.removeProcess(_ctx.getProgressId());

                JVMShutdownHook.removeMonitorProgress(_ctx.getProgressId());
            } catch (Throwable t) {
                log.error(t);
                handleFailed(t, _ctx);
            }finally {
                // 检测错误状态 记录日志
                // 更新进度信息
                DynamicObject process = MergeProcessHelper.queryMergeProgressInfo(_ctx.getProgressId());
                // Runs even if cleanup threw; with no stored record, nothing is saved and the
                // abort flag is left in place.
                if(process != null){

                    // Abort is checked first, so an aborted run is saved as terminated even when
                    // errors were recorded.
                    if(AbortThreadHelper.isAbortMergerProcess(_ctx.getProgressId())){
                        //合并过程已终止
                        process.set("status", ProgressStatusEnum.TERMINATION.getCode());
                    } else if(!errors.isEmpty()){
                        process.set("status", ProgressStatusEnum.FAIL.getCode());
                    } else {
                        process.set("status", ProgressStatusEnum.SUCCESS.getCode());
                    }

                    // An empty string when there were no errors; otherwise one entry per error,
                    // separated by CRLF.
                    process.set("log", String.join("\r\n", errors));
                    process.set("endtime", TimeServiceHelper.now());
                    // Duration from the stored begin time to the end time set just above.
                    process.set("speedtime", MergeProcessHelper.dealCostTime(process.getDate("begintime"), process.getDate("endtime")));
                    SaveServiceHelper.update(process);

                    //移除被终止的进程标识
                    AbortThreadHelper.removeMergerProcessAbortFlag(_ctx.getProgressId());
                }
            }

        }
    }

    /**
     * The scheduling loop runs on the calling thread and polls two sets without sleeping. Queued
     * nodes whose children are done move to running, and running nodes that are fully converted
     * hand their parents to the queue. Returning does not wait for submitted tasks.
     */
    private void excuteOrgCsl(ExecuteContext _ctx, MergeCondition mergeCondition){

        // 启动合并
        MergeOrgOrientGraph mergeOrgOrientGraph = mergeCondition.getMergeOrgOrientGraph();
        // Cleared before any node is submitted, so the condition serialized for each remote call
        // no longer carries the graph.
        mergeCondition.setMergeOrgOrientGraph(null);
        // 待执行的合并节点
        Set<MergeOrgOrientGraphTaskNode> toRunTaskNodeSet = new HashSet<>(mergeOrgOrientGraph.getLastNodeSet());
        Set<MergeOrgOrientGraphTaskNode> runningTaskNodeSet = new HashSet<>(10);
        try {
            // Keeps polling while anything is queued or running or the head node is unfinished. It
            // stops as soon as an error is recorded or the run is aborted.
            while ((!runningTaskNodeSet.isEmpty() || !toRunTaskNodeSet.isEmpty() || !mergeOrgOrientGraph.getHeadNode().isFinish()) && isRunning(_ctx.getProgressId()) ) {
                /**
                 * 子节点已完成且有空闲许可的节点
                 * 移出toRunTaskNodeSet，提交执行并放入runningTaskNodeSet
                 */
                toRunTaskNodeSet.removeIf(
                        mergeOrgNode -> {
                            // availablePermits is only a check: the permit is taken in
                            // consumerNode, whose acquire blocks this loop if another run took the
                            // last permit meanwhile.
                            if (mergeOrgNode.isFinishWithChilds() && semaphore.availablePermits() > 0) {
                                // Added to running before submission, so the second pass tracks
                                // the node even before its task starts.
                                runningTaskNodeSet.add(mergeOrgNode);
                                consumerNode(_ctx, mergeCondition, mergeOrgNode);
                                return true;
                            }
                            return false;
                        }
                );

                /**
                 * 所有币种均已折算完成的节点
                 * 移出runningTaskNodeSet，并把可启动的父节点加入toRunTaskNodeSet
                 */
                runningTaskNodeSet.removeIf(
                        mergeOrgNode -> {
                            // A node leaves running only when every currency share is converted.
                            // Each converted share lets its org nodes queue their parent if that
                            // parent's children are done and it has not started; the set drops
                            // parents proposed twice. Example: with shares for two currencies and
                            // one converted, that share's parents can be queued, but the node
                            // stays in running.
                            boolean flag = true;
                            for (ShareMergeOrgOrientGraphTaskNode shareNode : mergeOrgNode.getRef().values()) {
                                if (shareNode.isConverted()) {
                                    for (ExecuteOrgNode refNode : shareNode.getRef()) {
                                        if (
                                                refNode.getParentNode() != null
                                                        && refNode.getParentNode().isFinishWithChilds()
                                                        && !refNode.getParentNode().isStarted()
                                        ) {
                                            toRunTaskNodeSet.add(refNode.getParentNode());
                                        }
                                    }
                                } else {
                                    flag = false;
                                }
                            }
                            return flag;  //全部折算完成则移除
                        }
                );

               // Progress counts are pushed on every pass of the loop.
               ProgressCacheHelper.resetProcessNoLock(_ctx.getProgressId(),leafCount.get(),mergeCount.get());
            }

        } catch (Throwable t) {
            // Ends the loop; tasks already submitted keep running until their next isRunning
            // check.
            handleFailed(t, _ctx);
        }
    }

    /**
     * Takes a permit on the loop thread, blocking if none is free, then runs the node on a pool
     * thread. The task's finally returns the permit.
     */
    private void consumerNode(ExecuteContext _ctx, MergeCondition mergeCondition, MergeOrgOrientGraphTaskNode mergeOrgNode) {
        try {
            // Looked up once per node before the permit is taken. A null result means the node
            // converts no currency.
            DimensionBean currencyDim = (DimensionBean) AdjustMainDimProvider.getMainDimTypeByDominId(_ctx.getModelId(), _ctx.getBizDomainId()).get(DimTypeEnum.Currency);

            semaphore.acquire();
            MergeThreadPoolHelper.runInThread4MergeService(() -> {
                try {
                    // Marks the node started so the scheduler will not queue it again as a parent.
                    mergeOrgNode.start();
                    // One convert condition per node, built from the merge condition and reused
                    // for every currency.
                    ConvertMergeCondition convertMergeCondition = ConvertMergeCondition.buildConvertMergeCondition(mergeCondition);
                    for (Map.Entry<Long, ShareMergeOrgOrientGraphTaskNode> graphTaskNode : mergeOrgNode.getRef().entrySet()) {

                        // 若发现当前合并过程已中断，特殊处理
                        if(!this.isRunning(_ctx.getProgressId())){
                            // The early return leaves the remaining shares unconverted, and the
                            // finally still releases the permit.
                            return;
                        }

                        // Only the first org node referenced by the share drives the service calls
                        // and the currency check.
                        ExecuteOrgNode refNode = graphTaskNode.getValue().getRef()[0];
                        // Calculation runs at most once per node, on the first share, however many
                        // currencies follow.
                        if(!mergeOrgNode.isCalFinish()) {
                            MsServiceHelper.invokeCslCalService(ObjectSerialUtil.toByteSerialized(_ctx),
                                    ObjectSerialUtil.toByteSerialized(mergeCondition), refNode.getMemberBean().getId());
                            mergeOrgNode.calFinish();
                        }
                        // Example: a default currency of 1001 with share key 1002 triggers
                        // conversion, while share key 1001 skips the call. Either way the share is
                        // still marked converted.
                        graphTaskNode.getValue().startConvert();
                        //无设置本位币维度 或 无默认币 或者始终按本位币折算，即目标币种==组织默认币，则不需要折算，跳过。
                        if (currencyDim != null && IDUtils.isNotNull(refNode.getMemberBean().getBaseMemberBean().getDefcurrency())
                                && !refNode.getMemberBean().getBaseMemberBean().getDefcurrency().equals(graphTaskNode.getKey()))
                        {
                            MsServiceHelper.invokeConvertService(ObjectSerialUtil.toByteSerialized(_ctx),
                                    ObjectSerialUtil.toByteSerialized(convertMergeCondition), refNode.getMemberBean().getId());
                        }
                        // Reached only if the calls above returned, so a failure leaves the share
                        // unconverted. The count added below is the number of org nodes in the
                        // share: three for a leaf org adds 3 to leafCount.
                        graphTaskNode.getValue().convertFinish();

                        (refNode.getMemberBean().isLeaf()?
                                leafCount : mergeCount
                        ).addAndGet(graphTaskNode.getValue().getRef().length);
                    }
                } catch (Throwable t) {
                    // Recording the error stops the scheduler and other node tasks through
                    // isRunning.
                    handleFailed(t, _ctx);
                } finally {
                    // Runs on every exit from the task, including the early return for an abort.
                    semaphore.release();
                }
            });
        } catch (Throwable t) {
            handleFailed(t, _ctx);
        }
    }


    /** 出错或被终止时返回false */
    public boolean isRunning(long progressId){
        // Shared by the scheduling loop and every node task; the abort flag is looked up by
        // progress id on each call.
        return this.errors.isEmpty() && !AbortThreadHelper.isAbortMergerProcess(progressId);
    }

    private void handleFailed(Throwable t, ExecuteContext ctx) {
        // Stores the throwable's full text for the saved log; the first entry makes isRunning
        // false for every thread.
        this.errors.add(AdjustCommonServiceHelper.toString(t));
        log.error("merge handleFailed", t);
    }
}
