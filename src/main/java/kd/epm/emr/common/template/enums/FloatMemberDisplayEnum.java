/*
 * Maps the stored display-mode codes "1" to "7" to constants, each with a display label;
 * getEnumByNumber turns a stored code back into its constant.
 */
package kd.epm.emr.common.template.enums;

/** How floating members are shown: by number, name, short name or combinations. */
public enum FloatMemberDisplayEnum {
    NUMBER("1", "编码"),
    NAME("2", "名称"),
    NUMBERANDNAME("3", "编码+名称"),
    NAMEANDNUMBER("4", "名称+编码"),
    SIMPLENAME("5", "简称"),
    NUMBERANDSIMPLENAME("6", "编码+简称"),
    SIMPLENAMEANDNUMBER("7", "简称+编码");

    private final String number;
    private final String name;

    FloatMemberDisplayEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The constant with this number, or null. */
    public static FloatMemberDisplayEnum getEnumByNumber(String number) {
        for (FloatMemberDisplayEnum e : values()) {
            // The constant's code is the receiver of equals, so a null argument returns null
            // instead of throwing; unknown codes also give null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}
