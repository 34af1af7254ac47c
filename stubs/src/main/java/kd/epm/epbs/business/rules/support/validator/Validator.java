// Stand-in for the host platform: a check on data a rule script writes; a failing check leaves its message in ThreadCache "Validator.Error".
package kd.epm.epbs.business.rules.support.validator;

public interface Validator {
    String ERROR_KEY = "Validator.Error";

    boolean validate();
}
