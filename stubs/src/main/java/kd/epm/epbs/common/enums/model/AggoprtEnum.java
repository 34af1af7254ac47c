// Stand-in for the host platform: how a member aggregates into its parent.
package kd.epm.epbs.common.enums.model;

public enum AggoprtEnum {
    ADD("+"), SUB("-"), SKIP("~");

    private final String value;

    AggoprtEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
