/*
 * Tracks running merge progresses and their application lockers in static concurrent pools. On an
 * orderly JVM shutdown, hooks can then mark unfinished progress records as failed and release the
 * locks still held. monitorMergeProgress and monitorApplicationLocker add entries, and the first
 * call of each registers its shutdown hook. removeMonitorProgress drops both entries and the
 * heartbeat, so a finished progress is left alone at shutdown. Each hook runs on a new thread
 * carrying a copy of the request context of the caller that registered it.
 */
package kd.epm.emr.business.allinone.thread;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.epm.emr.business.adjust.lock.ApplicationLocker;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 合并进度信息保存到内存表中，一旦jvm被杀，没有办法，
 * 但jvm推出之前有机会将进度的标记和锁状态保存到数据库中，以便后续恢复
 */
public final class JVMShutdownHook {

    /**
     * Guards that let each pool's shutdown hook be registered once, on the first monitor call,
     * instead of on every call.
     */
    private static volatile boolean hasAddMonitorAllInOneHook = false;
    private static volatile boolean hasAddMonitorLockerPoolHook = false;

    /**
     * 收集时间进行中的ProcessId
     */
    private static final Set<Long> monitorAllInOnePool = new ConcurrentHashSet<>();
    /**
     * Keyed by the same progress id as the progress pool, so removeMonitorProgress clears both
     * pools with one id.
     */
    private static final Map<Long,ApplicationLocker> monitorAllInOneLockerPool = new ConcurrentHashMap<>();

    public static void monitorMergeProgress(Long progressId){
        monitorAllInOnePool.add(progressId);
        addMonitorAllInOneHook();
        //添加心跳
        ProcessStatusHeartBeatChecker.updateHeartBeat(progressId);
    }

    public static void monitorApplicationLocker(Long progressId,ApplicationLocker locker){
        monitorAllInOneLockerPool.put(progressId,locker);
        addMonitorApplicationLockerHook();
    }

    private static void addMonitorAllInOneHook(){
        if (hasAddMonitorAllInOneHook){
            return;
        }
        hasAddMonitorAllInOneHook=true;
        addHook(()->{
                    // Only records whose endtime is still null are loaded, so a progress that
                    // already ended keeps its saved status even if its id is still pooled.
                    if (!monitorAllInOnePool.isEmpty()){
                        new ManagedThreadFeature().start();
                        DynamicObject[] updateObjs = BusinessDataServiceHelper.load("emr_mergeprogressentity",
                                "id,log,status,endtime",
                                new QFBuilder().add("id", "in",monitorAllInOnePool)
                                        .add("endtime","is null",null)
                                        .toArray());
                        for (DynamicObject updateObj:updateObjs){
                            updateObj.set("log", ResManager.loadKDString("因服务意外退出，导致合并终止，请在服务正常后重试。","JVMShutdownHook_1","epm-emr-business"));
                            updateObj.set("status",ProgressStatusEnum.FAIL.getCode());
                            updateObj.set("endtime",new Date());
                        }
                        // All loaded records are saved in one call after being marked FAIL with
                        // the current time as endtime.
                        SaveServiceHelper.save(updateObjs);
                    }
                }
        );
    }


    private static void addMonitorApplicationLockerHook(){
        if (hasAddMonitorLockerPoolHook){
            return;
        }
        hasAddMonitorLockerPoolHook=true;
        addHook(()->{
            if (!monitorAllInOneLockerPool.isEmpty()){
                new ManagedThreadFeature().start();
                // Releases every locker whose progress was not removed before shutdown.
                monitorAllInOneLockerPool.values().forEach(
                        ApplicationLocker::batchRelease
                );
            }
        });
    }

    /**
     * Call this when a progress ends; otherwise the shutdown hooks would still fail its record and
     * release its locker.
     */
    public static void removeMonitorProgress(Long progressId){
        monitorAllInOnePool.remove(progressId);
        monitorAllInOneLockerPool.remove(progressId);
        ProcessStatusHeartBeatChecker.removeHeartBeat(progressId);
    }

    /**
     * 虚拟机关闭时执行
     */
    public static void addHook(IHook hook){
        // The context comes from the thread that first registers the hook, so the database work at
        // shutdown runs with that caller's request context.
        RequestContext ctx = RequestContext.copy(RequestContext.get());
        ctx.setClient("bcm-Hook-thread");
        Runnable runnable = new RequestContextRunnable(hook::doHook,ctx);
        // Shutdown hooks run on normal exit or a termination signal, but not when the process is
        // killed outright, which is the case the class comment accepts as lost.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable));
    }

}
