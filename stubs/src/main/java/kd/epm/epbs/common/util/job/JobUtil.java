// Stand-in for the host platform: progress of a running job, recorded for the run's output.
package kd.epm.epbs.common.util.job;

import java.util.LinkedHashMap;
import java.util.Map;

import stubhost.Host;

public class JobUtil {
    public static void updateJobProcess(String taskId, int percent, String desc, Map<String, Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("task", taskId);
        m.put("percent", percent);
        m.put("desc", desc);
        if (data != null) {
            m.put("data", data);
        }
        Host.record("taskProgress", m);
    }
}
