/*
 * Wraps a single status code with an optional action and answers yes/no questions about it: blank
 * codes count as no status, and the merge, calculate and flow-submit checks all pass only when the
 * code is "C".
 */
package kd.epm.emr.business.allinone.flow;

import kd.epm.epbs.common.util.StringUtils;

public class McStatus {
    private String statusCode;
    private String action;
    public McStatus(String statusCode) {
        this.statusCode = statusCode;
    }

    public McStatus(String statusCode, String action) {
        this.statusCode = statusCode;
        this.action = action;
    }

    public String getStatus() {
        return statusCode;
    }


    public boolean isNone(){
        return StringUtils.isBlank(statusCode);
    }

    public boolean isMergeStatusSuccess() {
        return "C".equals(statusCode);
    }

    public boolean isCalculateSuccess() {
        return "C".equals(statusCode);
    }

    public boolean isFlowSubmit(){
        return "C".equals(statusCode);
    }

    public String getAction() {
        return action;
    }
}
