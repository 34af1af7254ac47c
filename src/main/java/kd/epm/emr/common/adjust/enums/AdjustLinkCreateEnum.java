/*
 * Gives each way an adjustment arises a stored status code and a multi-language text. Both lookups
 * scan values() in order and return null when nothing matches.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Whether an adjustment is an ordinary one or was created automatically by a linkage.
 */
public enum AdjustLinkCreateEnum {

    COMMONADJUST("0", new MultiLangEnumBridge("普通调整", "AdjustLinkCreateEnum_0", "epm-emr-common")),
    AUTOCREATEADJUST("1", new MultiLangEnumBridge("自动生成", "AdjustLinkCreateEnum_1", "epm-emr-common"));

    private final String status;
    private final MultiLangEnumBridge text;

    AdjustLinkCreateEnum(String status, MultiLangEnumBridge text) {
        this.status = status;
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    public String getText() {
        return text.loadKDString();
    }

    /**
     * A null status returns null, because equals is called on each constant's code.
     */
    public static AdjustLinkCreateEnum searchByStatus(String status) {
        for (AdjustLinkCreateEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Compares against getText at call time, so the input must match the label exactly.
     */
    public static AdjustLinkCreateEnum getEumByName(String name) {
        for (AdjustLinkCreateEnum e : values()) {
            if (e.getText().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
