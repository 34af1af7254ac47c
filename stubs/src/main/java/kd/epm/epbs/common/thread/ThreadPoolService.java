// Stand-in for the host platform: named thread pools that run the tasks; each task runs with a copy of the
// submitter's request context and a fresh thread cache; the start can wait until all pools are idle.
package kd.epm.epbs.common.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public class ThreadPoolService {
    private static final Map<String, ThreadPoolService> POOLS = new ConcurrentHashMap<>();
    /** Tasks submitted and not yet finished, over all pools. */
    private static final AtomicInteger RUNNING = new AtomicInteger();
    private final ExecutorService executor;

    private ThreadPoolService(String name) {
        AtomicInteger no = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + no.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static ThreadPoolService getInstance(IThreadPoolDef def) {
        return POOLS.computeIfAbsent(def.name(), ThreadPoolService::new);
    }

    private static <T> Callable<T> wrap(Callable<T> task) {
        RequestContext rc = RequestContext.copy(RequestContext.get());
        synchronized (RUNNING) {
            RUNNING.incrementAndGet();
        }
        return () -> {
            RequestContext.set(RequestContext.copy(rc));
            ThreadCache.clear();
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
                synchronized (RUNNING) {
                    RUNNING.decrementAndGet();
                    RUNNING.notifyAll();
                }
            }
        };
    }

    /** For the host's start: waits until no task of any pool is queued or running (or the time is up). */
    public static void awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (RUNNING) {
            while (RUNNING.get() > 0 && System.currentTimeMillis() < end) {
                try {
                    RUNNING.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void execute(Runnable task) {
        executor.submit(wrap(() -> {
            task.run();
            return null;
        }));
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(wrap(task));
    }

    /** Runs the tasks in the pool and waits for all of them; the first failure is rethrown. */
    public void batchExecute4Await(Collection<? extends Runnable> tasks) {
        List<Future<Object>> futures = new ArrayList<>(tasks.size());
        for (Runnable task : tasks) {
            futures.add(executor.submit(wrap(() -> {
                task.run();
                return null;
            })));
        }
        RuntimeException first = null;
        for (Future<Object> f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                if (first == null) {
                    Throwable c = e.getCause();
                    first = c instanceof RuntimeException ? (RuntimeException) c : new RuntimeException(c);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
