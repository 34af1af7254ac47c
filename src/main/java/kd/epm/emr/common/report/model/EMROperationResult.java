/*
 * Extends the platform operation result with a map from each successful pk, as a string, to a
 * message.
 */
package kd.epm.emr.common.report.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

/** An operation result that can also carry a message per successful pk (shown instead of the pk). */
public class EMROperationResult extends OperationResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty. The getter returns this same map for callers to fill, and the setter replaces
     * it outright, even with null.
     */
    private Map<String, String> successMsgMap = new HashMap<>(16);

    public Map<String, String> getSuccessMsgMap() {
        return successMsgMap;
    }

    public void setSuccessMsgMap(Map<String, String> successMsgMap) {
        this.successMsgMap = successMsgMap;
    }
}
