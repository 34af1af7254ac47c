// Stand-in for the host platform: turns on data tracing for a cube save command (recorded as "olapTrace").
package kd.epm.epbs.business.log.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.olap.dataSources.SaveCommandInfo;
import stubhost.Host;

public class OlapTraceServiceHelper {
    public static void setTraceLog(SaveCommandInfo info) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("command", String.valueOf(info));
        Host.record("olapTrace", m);
    }
}
