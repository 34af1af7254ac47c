// Stand-in for the host platform: an error while evaluating a formula.
package kd.epm.epbs.business.computing.fel.exception;

public class EvalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvalException(String message) {
        super(message);
    }
}
