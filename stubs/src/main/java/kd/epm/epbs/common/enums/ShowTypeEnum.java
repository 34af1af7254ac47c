// Stand-in for the host platform: how members are shown (number, name, both, show number, show number and name).
package kd.epm.epbs.common.enums;

public enum ShowTypeEnum {
    NUMBER("1"),
    NAME("2"),
    NUMNAME("3"),
    SHOWNUMBER("4"),
    SHOWNUMBERNAME("5");

    private final String value;

    ShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
