// Stand-in for the host platform: a thread pool over an executor.
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {
    private final ExecutorService executor;

    public ThreadPoolImpl(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
