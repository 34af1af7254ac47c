// Stand-in for the host platform: grants the current user the download of a file (recorded).
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import stubhost.Host;

public class DownFileUtil {
    public static void authorizedDownLoadFileUrl(String url, Long modelId, String appNum, String entityNumber, String permItemId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("url", url);
        m.put("model", modelId);
        m.put("app", appNum);
        m.put("entity", entityNumber);
        m.put("permItem", permItemId);
        Host.record("downloadGrants", m);
    }
}
