// Stand-in for the host platform: a thread pool.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
