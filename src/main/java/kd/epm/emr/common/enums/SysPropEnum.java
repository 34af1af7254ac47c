/*
 * Lists the built-in member properties that templates can show, each with its prefixed property
 * number and localized caption, and finds a property by that number.
 */
package kd.epm.emr.common.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Built-in member properties that templates can show; the value is the property number (with
 * the "sys#" prefix that marks system properties).
 */
public enum SysPropEnum {

    NUMBER("sys#number", new MultiLangEnumBridge("编码", "SysPropEnum_1", "epm-emr-common")),
    NAME("sys#name", new MultiLangEnumBridge("名称", "SysPropEnum_2", "epm-emr-common")),
    SHORTNAME("sys#shortname", new MultiLangEnumBridge("简称", "SysPropEnum_3", "epm-emr-common")),
    DEFCURRENCY("sys#defcurrency", new MultiLangEnumBridge("默认币种", "SysPropEnum_4", "epm-emr-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    SysPropEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * Needs the full prefixed number: "number" alone returns null, as do null and any property not
     * listed, so null means the property is not built in.
     */
    public static SysPropEnum getByValue(String value) {
        for (SysPropEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
