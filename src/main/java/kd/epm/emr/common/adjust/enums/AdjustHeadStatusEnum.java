/*
 * Holds the four head statuses, each as a stored code and a label, with accessors named status()
 * and text() and a linear lookup from code back to constant.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Status of an adjustment head. The status code is numeric because it is also written into SQL.
 */
public enum AdjustHeadStatusEnum {

    TEMPSAVE("0", new MultiLangEnumBridge("暂存", "AdjustHeadStatusEnum_0", "epm-emr-common")),
    SAVE("1", new MultiLangEnumBridge("已保存", "AdjustHeadStatusEnum_1", "epm-emr-common")),
    BACK("2", new MultiLangEnumBridge("已打回", "AdjustHeadStatusEnum_2", "epm-emr-common")),
    AUDIT("3", new MultiLangEnumBridge("已审核", "AdjustHeadStatusEnum_3", "epm-emr-common"));

    private final String status;
    private final MultiLangEnumBridge text;

    AdjustHeadStatusEnum(String status, MultiLangEnumBridge text) {
        this.status = status;
        this.text = text;
    }

    public String status() {
        return status;
    }

    public String text() {
        return text.loadKDString();
    }

    /**
     * Returns null for an unknown or null code, so callers must check the result before calling
     * status() or text() on it.
     */
    public static AdjustHeadStatusEnum getStatusEnumBy(String status) {
        for (AdjustHeadStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
