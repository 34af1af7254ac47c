// Stand-in for the host platform: runs a task with the given request context.
package kd.bos.threads.impl;

import kd.bos.context.RequestContext;

public class RequestContextRunnable implements Runnable {
    private final Runnable task;
    private final RequestContext context;

    public RequestContextRunnable(Runnable task, RequestContext context) {
        this.task = task;
        this.context = context;
    }

    public void run() {
        RequestContext.set(context);
        task.run();
    }
}
