// Stand-in for the host platform: debit/credit direction of an account.
package kd.epm.epbs.common.enums.model;

public enum DrCRDirectEnum {
    BORROW_PLUS_lOAN_MINUS("1"), LOAN_PLUS_BORROW_MINUS("2"), NONE("0");

    private final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
