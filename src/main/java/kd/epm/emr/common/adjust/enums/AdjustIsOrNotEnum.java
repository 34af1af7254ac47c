/*
 * Converts between Boolean field values and the two yes/no texts in both directions.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Yes/no values of boolean adjustment fields as shown in import and export files.
 */
public enum AdjustIsOrNotEnum {

    TRUE(Boolean.TRUE, new MultiLangEnumBridge("是", "AdjustIsOrNotEnum_1", "epm-emr-common")),
    FALSE(Boolean.FALSE, new MultiLangEnumBridge("否", "AdjustIsOrNotEnum_0", "epm-emr-common"));

    private final Boolean status;
    private final MultiLangEnumBridge text;

    AdjustIsOrNotEnum(Boolean status, MultiLangEnumBridge text) {
        this.status = status;
        this.text = text;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getText() {
        return text.loadKDString();
    }

    /**
     * Returns null for any text that is not exactly one of the two labels, for example one with
     * surrounding spaces.
     */
    public static AdjustIsOrNotEnum searchByName(String name) {
        for (AdjustIsOrNotEnum e : values()) {
            if (e.getText().equals(name)) {
                return e;
            }
        }
        return null;
    }

    public static AdjustIsOrNotEnum searchByStatus(Boolean status) {
        // Never returns null, because Boolean.TRUE.equals sends both null and FALSE to FALSE.
        return Boolean.TRUE.equals(status) ? TRUE : FALSE;
    }
}
