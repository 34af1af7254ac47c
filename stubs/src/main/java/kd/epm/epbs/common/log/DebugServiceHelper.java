// Stand-in for the host platform: diagnostic switches, from configuration (system properties or common params):
// epbs.debug.monitorlog, epbs.debug.shareRuleSerial.
package kd.epm.epbs.common.log;

import kd.bos.util.ConfigurationUtil;

public class DebugServiceHelper {
    public static boolean isDebugMonitorLog() {
        return Boolean.parseBoolean(ConfigurationUtil.getString("epbs.debug.monitorlog", "false"));
    }

    public static DebugSwitcher getDebugSwitcher() {
        return new DebugSwitcher();
    }

    public static class DebugSwitcher {
        public boolean isShareRuleSerial() {
            return Boolean.parseBoolean(ConfigurationUtil.getString("epbs.debug.shareRuleSerial", "false"));
        }
    }
}
