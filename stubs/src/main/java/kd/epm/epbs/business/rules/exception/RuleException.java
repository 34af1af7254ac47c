// Stand-in for the host platform: error raised while running a rule; keeps the error it wraps.
package kd.epm.epbs.business.rules.exception;

import kd.bos.exception.ErrorCode;

public class RuleException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private ErrorCode errorCode;

    public RuleException(String message) {
        super(message);
    }

    public RuleException(ErrorCode errorCode) {
        super(errorCode == null ? null : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public RuleException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Throwable getWrappedException() {
        return getCause();
    }
}
