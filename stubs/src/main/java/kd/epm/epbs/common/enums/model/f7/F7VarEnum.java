// Stand-in for the host platform: the F7 variables (the current member).
package kd.epm.epbs.common.enums.model.f7;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum F7VarEnum {
    Cur(-1L, "Cur", "当前");

    private final Long id;
    private final String number;
    private final String name;

    F7VarEnum(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return new MultiLangEnumBridge(name, "F7VarEnum_" + ordinal(), "epm-epbs-common");
    }
}
