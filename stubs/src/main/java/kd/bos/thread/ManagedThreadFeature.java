// Stand-in for the host platform: marks the current thread as managed by the platform (nothing to do in process).
package kd.bos.thread;

public class ManagedThreadFeature {
    public void start() {
    }
}
