/*
 * Runs adjustment work on shared thread pools. commonExecute submits a task and logs its failure
 * with the caller's trace id, while runInWaiting4AdjustChildTaskThread spreads tasks over the
 * child-task pool, blocks until all finish and rethrows the first failure. A process id kept in
 * the thread cache under CACHE_NODE_PREFIX is read in the caller by genThreadProcessId and written
 * into each worker by hintAllInOneFlag, so all child tasks carry the caller's id.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.StringUtils;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epdm.common.function.IRunnable;

public class AdjustThreadPoolHelper {

    private static final Log log = LogFactory.getLog(AdjustThreadPoolHelper.class);

    public final static String CACHE_NODE_PREFIX = "emr_adjust_cache_node_prefix";

    public static void commonExecute(Runnable runnable){
        // The trace id is read in the submitting thread, so the error log names the request that
        // queued the task.
        String traceId = RequestContext.get().getTraceId();
        ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_ADJUST_COMMON)
                .execute(() -> {
                    try {
                        runnable.run();
                    } catch (Exception e){
                        log.error(String.format("epbs_adjust_common Pools execute error:traceId=%s",traceId), e);
                        // Rethrown after logging so the pool still sees the task fail.
                        throw e;
                    }
                });
    }

    public static void runInWaiting4AdjustChildTaskThread(IRunnable... tasks) {
        // One latch count per task, released in finally so await returns even when tasks throw;
        // with no tasks the count is zero and await returns at once.
        CountDownLatch latch = new CountDownLatch(tasks.length);
        Object processId = genThreadProcessId();
        AtomicReference<Exception> childError = new AtomicReference<>();
        ThreadPoolService threadPoolService = ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_ADJUST_CHILD_TASKOPER);
        for (IRunnable task : tasks) {
            threadPoolService.submit(() ->{
                try{
                    long start = System.currentTimeMillis();
                    hintAllInOneFlag(processId);
                    task.run();
                    log.info(String.format("%s--emr--spentime-->%dms",Thread.currentThread().getName(), System.currentTimeMillis() - start));
                    return "";
                } catch (Exception e){
                    log.error(e);
                    // compareAndSet keeps only the first child failure; later ones are only
                    // logged.
                    childError.compareAndSet(null, e);
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }
            });
        }
        try {
            // Blocks the caller until every task has finished, successfully or not.
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        if (childError.get() != null) {
            // The first child failure is wrapped and rethrown, so the caller fails if any task
            // failed.
            throw new RuntimeException(childError.get());
        }
    }

    public static RequestContext createRequestContext(){
        // A fresh context for pool threads copies the client and login IP from the current
        // request.
        RequestContext copy = RequestContextCreator.createForThreadPool();
        copy.setClient(RequestContext.get().getClient());
        copy.setLoginIP(RequestContext.get().getLoginIP());
        return copy;
    }

    private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
        return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(genThreadPoolExecutor(poolName, coreThread, maxThread)));
    }

    private static ThreadPoolExecutor genThreadPoolExecutor(String poolName, int coreThread, int maxThread) {
        // Threads are named poolName-1, poolName-2 and so on, and idle threads end after 30
        // seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(coreThread, maxThread, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
            private final AtomicInteger atomicInteger = new AtomicInteger(0);

            public Thread newThread(Runnable r) {
                return new Thread(r, poolName + "-" + this.atomicInteger.incrementAndGet());
            }
        });
        // The 30-second timeout also applies to core threads, so an idle pool can shrink to zero
        // threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * 生成任务标识
     *
     * @return 任务标识
     */
    public static String genThreadProcessId() {
        // Returns the id cached for this thread under CACHE_NODE_PREFIX, falling back to a newly
        // generated string id.
        return (String) ThreadCache.get(CACHE_NODE_PREFIX, GlobalIdUtil::genStringId);
    }

    /**
     * ThreadCache.put(CACHE_NODE_PREFIX, processId)
     *
     * @param processId processId
     */
    public static void hintAllInOneFlag(Object processId) {
        // A null or empty id is ignored, leaving the worker's cached value unchanged.
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            ThreadCache.put(CACHE_NODE_PREFIX, processId + "");
        }
    }

}
