/*
 * Status part shared by service results; ResultDto adds the payload on top of it.
 */
package kd.epm.emr.business.analysis.qing.base;

import java.io.Serializable;

/**
 * Error code (0 when the call succeeded) and message of a light-analysis service result.
 */
public class ResultBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so a new result reads 0, the success value, until an error code is set.
     */
    private int errorCode;
    /**
     * Null until setErrorMsg runs, even on a failed result.
     */
    private String errorMsg;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
