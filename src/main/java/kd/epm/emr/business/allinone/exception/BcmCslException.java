/*
 * Unchecked exception that carries a message together with the underlying cause it wraps.
 */
package kd.epm.emr.business.allinone.exception;

/**
 * bcm层自定义异常
 */
public class BcmCslException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BcmCslException(String message, Throwable cause) {
        super(message, cause);
    }
}
