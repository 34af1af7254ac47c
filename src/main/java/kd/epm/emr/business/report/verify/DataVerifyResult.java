/*
 * Carries the outcome of checking cell updates: a modified flag, tip messages, cell-value maps to
 * clear, and per-field lookups from input text to member id. Each collection starts empty rather
 * than null, but the setters replace it with whatever is passed, null included.
 */
package kd.epm.emr.business.report.verify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataVerifyResult implements Serializable {
    private static final long serialVersionUID = 4850972777439062206L;

    /**
     * Set by the verification strategy once a checked value differs from the sheet's current
     * value; false until then.
     */
    private boolean isModified;

    private List<String> tips = new ArrayList<String>(16);

    private List<Map<String, Object>> clearCellValues = new ArrayList<Map<String, Object>>(16);

    /**
     * <fieldNum,<inputValue, memberId>>
     */
    private Map<String, Map<String, Long>> dimFieldMemMap = new HashMap<String, Map<String, Long>>(16);

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public List<String> getTips() {
        return tips;
    }

    public void setTips(List<String> tips) {
        this.tips = tips;
    }

    public List<Map<String, Object>> getClearCellValues() {
        return clearCellValues;
    }

    public void setClearCellValues(List<Map<String, Object>> clearCellValues) {
        this.clearCellValues = clearCellValues;
    }

    public Map<String, Map<String, Long>> getDimFieldMemMap() {
        return dimFieldMemMap;
    }

    public void setDimFieldMemMap(Map<String, Map<String, Long>> dimFieldMemMap) {
        this.dimFieldMemMap = dimFieldMemMap;
    }


}
