/*
 * Collects futures of tasks submitted to a thread pool chosen by a pool definition, then blocks
 * until each has finished. execute4Wait waits in submission order, rethrows the first failure as a
 * RuntimeException, and clears the list only when every task succeeded.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.IThreadPoolDef;

public class ReportMultiThreadService {

    protected ThreadPoolService threadPoolService;
    protected List<Future> futureList;
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ReportMultiThreadService.class);

    public ReportMultiThreadService(IThreadPoolDef threadPoolDefEnum) {
        this.threadPoolService = ThreadPoolService.getInstance(threadPoolDefEnum);
        this.futureList = new ArrayList<>(16);
    }

    public ThreadPoolService getThreadPoolService() {
        return threadPoolService;
    }

    public List<Future> getFutureList() {
        return futureList;
    }

    public void addFuture(Future future) {
        getFutureList().add(future);
    }

    /**
     * Submits to the pool immediately, so the task may run before execute4Wait is called.
     */
    public void addFuture(Callable<Boolean> callable) {
        addFuture(getThreadPoolService().submit(callable));
    }


    /**
     * Waits on each future in turn. On an interrupt or a task exception the loop stops, later
     * futures are not awaited, and the list keeps all its entries.
     */
    public void execute4Wait() {
        synchronized (futureList) {
            futureList.forEach(f -> {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    throw new RuntimeException("InterruptedException", e);
                } catch (ExecutionException e) {
                    throw new RuntimeException("ExecutionException", e);
                }
            });
            futureList.clear();
        }
    }


}
