// Stand-in for the host platform: server configuration, from system properties or the data file's common params.
package kd.bos.util;

import stubhost.common.CommonSection;

public class ConfigurationUtil {
    public static String getString(String key, String defaultValue) {
        String v = System.getProperty(key);
        if (v == null) {
            Object p = CommonSection.param(key);
            v = p == null ? null : p.toString();
        }
        return v == null ? defaultValue : v;
    }
}
