// Stand-in for the host platform: the "common" section of a data file: {"user": {"id":..,"name":..,"account":..},
// "params": {key: value}} sets the request user and the system parameters / configuration the run sees.
package stubhost.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import stubhost.Section;
import stubhost.Values;

public class CommonSection implements Section {
    private static final Map<String, Object> PARAMS = new LinkedHashMap<>();

    /** A parameter given in the data file (system parameters, configuration), or null. */
    public static synchronized Object param(String key) {
        return PARAMS.get(key);
    }

    public String key() {
        return "common";
    }

    @SuppressWarnings("unchecked")
    public void load(Object json) {
        Map<String, Object> m = (Map<String, Object>) json;
        Object user = m.get("user");
        if (user instanceof Map) {
            Map<String, Object> u = (Map<String, Object>) user;
            RequestContext rc = RequestContext.copy(RequestContext.get());
            if (u.get("id") != null) {
                rc.setCurrUserId(Values.toLong(u.get("id")));
            }
            if (u.get("name") != null) {
                rc.setUserName(Values.toStr(u.get("name")));
            }
            if (u.get("account") != null) {
                rc.setAccountId(Values.toStr(u.get("account")));
            }
            RequestContext.setDefault(rc);
            RequestContext.set(RequestContext.copy(rc));
        }
        Object params = m.get("params");
        if (params instanceof Map) {
            synchronized (CommonSection.class) {
                PARAMS.putAll((Map<String, Object>) params);
            }
        }
    }

    public Object changes() {
        return null;
    }

    public synchronized void clear() {
        PARAMS.clear();
    }
}
