/*
 * The codes "0" to "2" are stored as text; getSeqTypeEnum turns a stored code back into its
 * constant.
 */
package kd.epm.emr.common.template.enums;

/** How a sequence (row number) column counts: fixed, recounted, or quoted from another area. */
public enum SeqTypeEnum {
    FIX("0"),
    RECOUNT("1"),
    QUOTE("2");

    private final String number;

    SeqTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The constant with this number, or null. */
    public static SeqTypeEnum getSeqTypeEnum(String number) {
        for (SeqTypeEnum e : values()) {
            // A null or unknown code gives null, since the constant's code is the receiver of
            // equals.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
