/*
 * Lists the balance rules an adjustment can use, each pairing a stored code with a multi-language
 * label. Both lookups scan values() in declaration order and return null when nothing matches.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum AdjustBalanceTypeEnum {

    BALANCE("1", new MultiLangEnumBridge("借贷平衡", "AdjustBalanceTypeEnum_1", "epm-emr-common")),
    BALANCEWITHORG("2", new MultiLangEnumBridge("分组织借贷平衡", "AdjustBalanceTypeEnum_2", "epm-emr-common")),
    UNBALANCE("3", new MultiLangEnumBridge("不控制平衡", "AdjustBalanceTypeEnum_3", "epm-emr-common"));

    private final String index;
    private final MultiLangEnumBridge name;

    AdjustBalanceTypeEnum(String index, MultiLangEnumBridge name) {
        this.index = index;
        this.name = name;
    }

    public String getIndex() {
        return index;
    }

    public String getName() {
        // Resolves the label through the bridge on every call; the enum does not cache it.
        return name.loadKDString();
    }

    /**
     * A null or unknown code returns null, because equals is called on the constant's own code and
     * not on the argument.
     */
    public static AdjustBalanceTypeEnum getEnumByIndex(String index) {
        for (AdjustBalanceTypeEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Compares against the text getName returns at call time, so the input must match that label
     * exactly, with no trimming.
     */
    public static AdjustBalanceTypeEnum getEnumByName(String name) {
        for (AdjustBalanceTypeEnum e : values()) {
            if (e.getName().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
