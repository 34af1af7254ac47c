/*
 * Pairs each entry source with a stored key and a multi-language text. Both lookups scan values()
 * in declaration order and return null when nothing matches.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Where an adjustment's entries come from.
 */
public enum AdjustHeadEntrySourceEnum {

    NORMAL("1", new MultiLangEnumBridge("普通", "AdjustHeadEntrySourceEnum_1", "epm-emr-common")),
    LINK("2", new MultiLangEnumBridge("联动生成", "AdjustHeadEntrySourceEnum_2", "epm-emr-common"));

    private final String key;
    private final MultiLangEnumBridge text;

    AdjustHeadEntrySourceEnum(String key, MultiLangEnumBridge text) {
        this.key = key;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text.loadKDString();
    }

    /**
     * A null key returns null, because equals is called on the constant's key and not on the
     * argument.
     */
    public static AdjustHeadEntrySourceEnum getEumByKey(String key) {
        for (AdjustHeadEntrySourceEnum e : values()) {
            if (e.key.equals(key)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Matches the text exactly as getText returns it at call time; a differently worded or padded
     * name returns null.
     */
    public static AdjustHeadEntrySourceEnum getEumByName(String name) {
        for (AdjustHeadEntrySourceEnum e : values()) {
            if (e.getText().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
