/*
 * Maps each merge task kind to the code stored with progress records and to a localized
 * description, and turns a stored code back into its kind.
 */
package kd.epm.emr.common.allinone.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Kinds of merge tasks; the code is stored in the progress records.
 */
public enum MergeTaskTypeEnum {

    SMART("1", new MultiLangEnumBridge("智能合并", "MergeTaskTypeEnum_1", "epm-emr-common")),
    CALCULATE("2", new MultiLangEnumBridge("合并计算", "MergeTaskTypeEnum_2", "epm-emr-common")),
    CONVERT("3", new MultiLangEnumBridge("折算", "MergeTaskTypeEnum_3", "epm-emr-common"));

    private final String code;
    private final MultiLangEnumBridge description;

    MergeTaskTypeEnum(String code, MultiLangEnumBridge description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    /**
     * Scans the three kinds in order; an unknown or null code returns null, so callers must check
     * the result.
     */
    public static MergeTaskTypeEnum getByCode(String code) {
        for (MergeTaskTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
