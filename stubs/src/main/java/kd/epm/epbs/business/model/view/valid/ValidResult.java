// Stand-in for the host platform: the errors an import finds, by sheet row.
package kd.epm.epbs.business.model.view.valid;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValidResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean ok = true;
    private final Map<String, String> validResultMap = new LinkedHashMap<>();

    public boolean isOk() {
        return ok && validResultMap.isEmpty();
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    /** Row number (as text) -> its messages. */
    public Map<String, String> getValidResultMap() {
        return validResultMap;
    }

    /** Adds a message to the row's messages. */
    public void appendValidResult(Integer row, String msg) {
        String key = String.valueOf(row);
        String old = validResultMap.get(key);
        validResultMap.put(key, old == null ? msg : old + ";" + msg);
        ok = false;
    }

    public String getErrMsg() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : validResultMap.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "\n").append(e.getKey()).append(": ").append(e.getValue());
        }
        return sb.toString();
    }
}
