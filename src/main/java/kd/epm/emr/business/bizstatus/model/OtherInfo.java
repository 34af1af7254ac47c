/*
 * Typed access to a string-keyed map of flags and settings, shared by the status context and the
 * query info.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OtherInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1809193821441576L;

    /**
     * The cast is unchecked; a stored value of another type fails where the caller uses the
     * result.
     */
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    public <T> T get(String key, T defaultVal) {
        return get(key) == null ? defaultVal : this.get(key);
    }

    public boolean isStop() {
        return get("isStopPreData", false);
    }

    public void setStop(boolean stopPreData) {
        put("isStopPreData", stopPreData);
    }

    public int getStopBizCode() {
        return get("stopBizCode", 0);
    }

    public void setStopBizCode(int stopBizCode) {
        put("stopBizCode", stopBizCode);
    }

    public void setBizStatusQueryTypes(List<Integer> types) {
        put("bizTypes", types);
    }

    public List<Integer> getBizStatusQueryTypes() {
        // The fallback list is not put into the map, so changes made to it are not kept.
        return get("bizTypes", new ArrayList<>(16));
    }
}
