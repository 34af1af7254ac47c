/*
 * Runs merge work on named platform thread pools and marks those threads so other code can detect
 * them. Service and dispatcher runners are handed off without waiting. Calculation runners are
 * fanned out and the caller blocks until all finish; each worker first adopts the caller's global
 * cache key and sets the merge-control flag in its ThreadCache.
 */
package kd.epm.emr.business.allinone.helper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.allinone.thread.IRunner;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;

public class MergeThreadPoolHelper {

    private static final Log log = LogFactory.getLog(MergeThreadPoolHelper.class);

    /**
     * ThreadCache key whose presence marks a thread as running merge work; only its existence is
     * ever checked, never its value.
     */
    public final static String ALL_IN_ONE_THREAD = "all_in_one_thread";

    public static void runInThread4MergeService(IRunner runner) {
        doExecute(ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_ALLINONE_SERVICE), runner);
    }

    public static void runInThread4Dispatcher(IRunner runner) {
        doExecute(ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_ALLINONE_DISPATCHER), runner);
    }

    /**
     * Because the latch is counted down in finally, the caller blocks until every task has ended,
     * whether it succeeded or failed. Only the first exception is kept for rethrow; later ones are
     * only logged. With no tasks the latch starts at zero and the method returns at once.
     */
    public static void runInWaiting4MergeCalcute(IRunner... tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Read on the calling thread so every worker can take on its global cache key.
        Object processId = genThreadProcessId();
        ThreadPoolService threadPoolService =
                ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_ALLINONE_CALCUTE);
        for (IRunner t : tasks) {
            // 将当前processId传递给计算线程
            threadPoolService.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    signAllInOneFlag(processId);
                    signMergeControlFlag();
                    t.doRun();
                    log.info(String.format("%s--emr--spentime-->%dms", Thread.currentThread().getName(),
                            System.currentTimeMillis() - start));
                    return "";
                } catch (Exception e) {
                    log.error(e);
                    failure.compareAndSet(null, e);
                    // The rethrow stays inside the pool task; the recorded failure is rethrown to
                    // the caller of this method once all tasks have finished.
                    throw new RuntimeException(e);
                } finally {
                    latch.countDown();
                }
            });
        }
        // 阻塞等待所有任务执行完成
        try {
            latch.await();
        } catch (InterruptedException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
        if (failure.get() != null) {
            throw new RuntimeException(failure.get());
        }
    }

    /**
     * Fire-and-forget: the caller gets no result, and an exception from the runner is not caught
     * here, so the pool handles it.
     */
    private static void doExecute(ThreadPoolService threadPoolService, IRunner runner) {
        threadPoolService.execute(() -> {
            long start = System.currentTimeMillis();
            signMergeControlFlag();
            runner.doRun();
            log.info(String.format("%s--bcm--spentime-->%dms", Thread.currentThread().getName(),
                    System.currentTimeMillis() - start));
        });
    }

    private static ThreadPool createCachedExecutorService(String poolName, int coreThread, int maxThread) {
        return new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(
                genThreadPoolExecutor(poolName, coreThread, maxThread)));
    }

    /**
     * Core threads may also time out after 30 seconds idle, so an idle pool can shrink to zero
     * threads. Threads are named poolName-1, poolName-2 and so on.
     */
    private static ThreadPoolExecutor genThreadPoolExecutor(final String poolName, int coreThread, int maxThread) {
        final ThreadPoolExecutor executor =
                new ThreadPoolExecutor(coreThread, maxThread, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                        new ThreadFactory() {
                            private final AtomicInteger atomicInteger = new AtomicInteger(0);

                            @Override
                            public Thread newThread(Runnable r) {
                                return new Thread(r, poolName + '-' + atomicInteger.incrementAndGet());
                            }
                        });
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static String genThreadProcessId() {
        return GlobalCacheServiceHelper.getOrCreateCacheKey();
    }

    /**
     * A null id, or one whose string form is empty, is ignored and setCacheKey is not called.
     */
    public static void signAllInOneFlag(Object processId) {
        if (processId != null && StringUtils.isNotEmpty(processId.toString())) {
            GlobalCacheServiceHelper.setCacheKey(processId.toString());
        }
    }

    public static void signMergeControlFlag() {
        ThreadCache.put(ALL_IN_ONE_THREAD, true);
    }

    /**
     * True only on threads where signMergeControlFlag has run and the ThreadCache entry still
     * exists.
     */
    public static boolean isMergeControlThread() {
        return ThreadCache.exists(ALL_IN_ONE_THREAD);
    }
}
