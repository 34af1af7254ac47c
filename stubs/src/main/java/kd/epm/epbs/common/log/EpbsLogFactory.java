// Stand-in for the host platform: makes watch loggers (enabled: whether info is written).
package kd.epm.epbs.common.log;

public class EpbsLogFactory {
    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return new WatchLogger(true, clazz);
    }

    public static WatchLogger getWatchLogInstance(boolean enabled, Class<?> clazz) {
        return new WatchLogger(enabled, clazz);
    }
}
