/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package kd.epm.emr.common.spread.sheet;

/** Thrown when a floating area holds more rows than may be exported. */
public class FloatingDataOverflowException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FloatingDataOverflowException(String message) {
        super(message);
    }
}
