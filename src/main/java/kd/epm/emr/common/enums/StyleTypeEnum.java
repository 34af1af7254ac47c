/*
 * Maps the layout of a data area to its stored code, and back.
 */
package kd.epm.emr.common.enums;

/**
 * Layout of a template data area: cross table or list.
 */
public enum StyleTypeEnum {

    CROSSREPORT("0"), LISTREPORT("1");

    private final String code;

    StyleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The layout of a stored code; CROSSREPORT when unknown.
     */
    public static StyleTypeEnum getStyleTypeByCode(String code) {
        // Null or unknown codes fall back to CROSSREPORT, so an area is laid out as a cross table
        // unless it is stored as a list.
        for (StyleTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return CROSSREPORT;
    }
}
