// Stand-in for the host platform: a formula got parameters it cannot use.
package kd.epm.epbs.business.formula.calculate.exception;

public class InvalidParamException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidParamException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return InvalidParamException.class.getName() + ": " + getMessage();
    }
}
