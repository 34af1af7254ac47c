// Stand-in for the host platform: which target values a derivation rule overwrites: empty ones only, or all.
package kd.epm.epbs.common.enums.rules;

public enum DerivationUpdateSetEnum {
    EMPTY("1", "仅更新空值"),
    ALL("2", "全部更新");

    private final String value;
    private final String name;

    DerivationUpdateSetEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static DerivationUpdateSetEnum getBy(String value) {
        for (DerivationUpdateSetEnum e : values()) {
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
