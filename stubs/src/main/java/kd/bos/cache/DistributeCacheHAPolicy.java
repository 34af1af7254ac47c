// Stand-in for the host platform: availability settings of a distributed cache (no effect in process).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean retry, boolean ignoreError) {
    }
}
