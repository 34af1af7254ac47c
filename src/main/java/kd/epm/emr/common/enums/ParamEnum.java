/*
 * Maps each module parameter to its key in the parameter settings; getNumber returns the key to
 * look up.
 */
package kd.epm.emr.common.enums;

/**
 * Parameters of the module's parameter settings; the number is the parameter's key.
 */
public enum ParamEnum {

    MULT_MODEL_DIM_LIMIT("EMR002"), RULE_BATCH_MAXSIZE("EMR003");

    private final String number;

    ParamEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
