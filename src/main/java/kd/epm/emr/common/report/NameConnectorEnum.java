/*
 * Maps the allowed name connectors to stored codes, with a lookup from code.
 */
package kd.epm.emr.common.report;

/** The character joining the parts of an exported file or sheet name, stored by code. */
public enum NameConnectorEnum {
    UNDERLINE("1", "_");

    private final String code;
    private final String connector;

    NameConnectorEnum(String code, String connector) {
        this.code = code;
        this.connector = connector;
    }

    public String getCode() {
        return code;
    }

    public String getConnector() {
        // Returns the literal text placed between name parts, for example "A" + "_" + "B".
        return connector;
    }

    /** The constant with this code, or null. */
    public static NameConnectorEnum getNameConnectorEnum(String code) {
        for (NameConnectorEnum e : values()) {
            // UNDERLINE is the only constant, so any code other than "1", including null, returns
            // null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
