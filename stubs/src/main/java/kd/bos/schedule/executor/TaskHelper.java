// Stand-in for the host platform: which background tasks were asked to stop.
package kd.bos.schedule.executor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TaskHelper {
    private static final Set<String> STOPPED = ConcurrentHashMap.newKeySet();

    public static boolean isStop(String taskId) {
        return taskId != null && STOPPED.contains(taskId);
    }

    /** Asks the task to stop (the host's stop button). */
    public static void stop(String taskId) {
        if (taskId != null) {
            STOPPED.add(taskId);
        }
    }
}
