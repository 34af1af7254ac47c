// Stand-in for the host platform: registers executors for shutdown; the stand-in returns the executor as it is.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;

public class ThreadLifeCycleManager {
    public static ExecutorService wrapExecutorService(ExecutorService executor) {
        return executor;
    }
}
