/*
 * Holds each year scope as a stored code and a multi-language label, with a strict lookup by code.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Which years an effective period covers relative to the selected year.
 */
public enum YearScopeEnum {

    ALLYEAR("0", new MultiLangEnumBridge("所有年度", "YearScopeEnum_0", "epm-emr-common")),
    ONLYSELECT("1", new MultiLangEnumBridge("仅所选年度", "YearScopeEnum_1", "epm-emr-common")),
    BEFORE("2", new MultiLangEnumBridge("所选年度及以前", "YearScopeEnum_2", "epm-emr-common")),
    AFTER("3", new MultiLangEnumBridge("所选年度及以后", "YearScopeEnum_3", "epm-emr-common"));

    private final String type;
    private final MultiLangEnumBridge name;

    YearScopeEnum(String type, MultiLangEnumBridge name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getNameString() {
        return name.loadKDString();
    }

    /**
     * Unlike ApplyTypeEnum.getByType, this returns null for an unknown or null code instead of a
     * default, so callers must handle null.
     */
    public static YearScopeEnum getByType(String type) {
        for (YearScopeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
